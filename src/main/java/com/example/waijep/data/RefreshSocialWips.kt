/*
 * Calls the repository's loadWips, the same loader that refreshWips calls.
 */
package com.example.waijep.data

suspend fun refreshSocialWips(repository: WaijepRepository) {
    repository.loadWips()
}
