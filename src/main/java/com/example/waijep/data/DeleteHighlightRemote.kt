package com.example.waijep.data

import java.util.concurrent.CancellationException

suspend fun deleteHighlightRemote(client: ApiClient, id: String, repository: WaijepRepository) {
    try {
        client.delete("/me/highlights/$id")
    } catch (ce: CancellationException) {
        // Cancellation skips the reload and propagates unchanged.
        throw ce
    } catch (e: Exception) {
        // Delete failed; reload highlights so local state matches the server.
        repository.quietly { repository.loadHighlights() }
        // The original error still reaches the caller after the reload.
        throw e
    }
}
