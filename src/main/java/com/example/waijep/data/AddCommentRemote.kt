/*
 * Sends a comment to the server, then replaces the optimistic entry with localId by the saved
 * comment, or on failure removes that entry, lowers the post's comment count and rethrows.
 */
package com.example.waijep.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

suspend fun addCommentRemote(
    client: ApiClient, postId: String, body: String,
    repository: WaijepRepository, localId: String,
) {
    try {
        val json = client.post("/posts/$postId/comments", JSONObject().put("body", body))
        val saved = json.toComment(repository.myUserId)
        repository._postComments.update { m ->
            (m + (postId to ((m[postId] ?: emptyList()).map { if (it.id == localId) saved else it })))
        }
    } catch (ce: CancellationException) {
        // Rethrown ahead of the generic catch so that a cancelled call is not treated as a failed
        // post.
        throw ce
    } catch (e: Exception) {
        repository._postComments.update { m ->
            (m + (postId to ((m[postId] ?: emptyList()).filter { it.id != localId })))
        }
        repository.bumpCommentCount(postId, -1)
        throw e
    }
}
