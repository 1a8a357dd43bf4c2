/*
 * Suspends until the repository's loadHighlights finishes; nothing is caught here.
 */
package com.example.waijep.data

suspend fun refreshSocialHighlights(repository: WaijepRepository) {
    repository.loadHighlights()
}
