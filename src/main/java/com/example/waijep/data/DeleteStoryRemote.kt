package com.example.waijep.data

import com.example.waijep.model.StoryGroup
import java.util.concurrent.CancellationException

/** The server-backed part of deleteStory: DELETE on the backend, then — on
 * failure — restoring the stories stripe and rethrowing. */
internal suspend fun WaijepRepository.deleteStoryRemote(
    client: ApiClient, storyId: String, storiesBackup: List<StoryGroup>
) {
    try {
        client.delete("/posts/$storyId")
    } catch (e: CancellationException) {
        // Cancellation skips the rollback and propagates.
        throw e
    } catch (e: Exception) {
        // This replaces the whole stripe with the snapshot, dropping any newer story changes.
        _stories.value = storiesBackup
        throw e
    }
}
