package com.example.waijep.data

import com.example.waijep.model.ChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** The server-backed part of deleteMessage: DELETE on the backend, then a
 * conversation refresh. On failure it puts the original message back and
 * rethrows. */
internal suspend fun WaijepRepository.deleteMessageRemote(
    client: ApiClient, conversationId: String, msg: ChatMessage
) {
    try {
        client.delete("/conversations/$conversationId/messages/${msg.id}")
        quietly { this.refreshConversations() }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so a cancelled coroutine skips the
        // rollback.
        throw e
    } catch (e: Exception) {
        // Rollback puts the original back by matching id; if the conversation is no longer in the
        // map, the map is left unchanged.
        this._activeChatMessages.update { c ->
            c[conversationId]?.let { c + (conversationId to it.map { m -> if (m.id == msg.id) msg else m }) } ?: c
        }
        throw e
    }
}
