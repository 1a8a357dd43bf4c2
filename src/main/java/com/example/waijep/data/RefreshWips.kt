/*
 * Calls the repository's loadWips, exactly as refreshSocialWips does; failures propagate.
 */
package com.example.waijep.data

suspend fun refreshWips(repository: WaijepRepository) {
    repository.loadWips()
}
