package com.example.waijep.data

import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.GridMediaItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** The server-backed part of deletePost: the DELETE call, then — on failure —
 * restoring the feed and the profile board and rethrowing. */
internal suspend fun WaijepRepository.deletePostRemote(
    client: ApiClient, postId: String, feedBackup: List<FeedStreamItem>, boardBackup: List<GridMediaItem>
) {
    try {
        client.delete("/posts/$postId")
    } catch (e: CancellationException) {
        // Cancellation propagates without restoring the backups.
        throw e
    } catch (e: Exception) {
        // The feed and board are overwritten with the snapshots, so any change made to them since
        // then is lost.
        _feedStream.value = feedBackup
        _userProfile.update { it.copy(boardItems = boardBackup) }
        throw e
    }
}
