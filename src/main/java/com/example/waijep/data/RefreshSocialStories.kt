/*
 * Suspends while the repository reloads stories; no errors are caught here.
 */
package com.example.waijep.data

suspend fun refreshSocialStories(repository: WaijepRepository) {
    repository.loadStories()
}
