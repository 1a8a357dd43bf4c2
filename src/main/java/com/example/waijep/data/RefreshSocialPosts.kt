/*
 * Suspends while the repository's loadMyPosts runs; exceptions reach the caller.
 */
package com.example.waijep.data

suspend fun refreshSocialPosts(repository: WaijepRepository) {
    repository.loadMyPosts()
}
