/*
 * Suspends while the repository reloads the feed; exceptions reach the caller.
 */
package com.example.waijep.data

suspend fun refreshSocialFeed(repository: WaijepRepository) {
    repository.loadFeed()
}
