/*
 * Posts a chat message and reconciles the conversation's list in _activeChatMessages with the
 * server's answer. The entry with localId is replaced by the server copy, or removed if that copy
 * is already listed. On failure, the entry's content is overwritten with a not-sent marker and the
 * error is rethrown.
 */
package com.example.waijep.data

import com.example.waijep.model.ChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun WaijepRepository.sendMessageRemote(
    body: String,
    replyTo: ChatMessage?,
    client: ApiClient,
    conversationId: String,
    localId: String
) {
    try {
        val payload = JSONObject().put("body", body)
        // reply_to_id is sent only when isServerId accepts the replied message's id.
        if (replyTo != null && isServerId(replyTo.id)) {
            payload.put("reply_to_id", replyTo.id)
        }
        val saved = client.post("/conversations/$conversationId/messages", payload)
        val real = saved.toChatMessage(myUserId)
        // Swap the local placeholder for the server copy, or drop it if that copy is already listed
        _activeChatMessages.update { curMap ->
            val msgs = curMap[conversationId] ?: emptyList()
            // Checked before mapping, so swapping the placeholder does not list the same server
            // message twice.
            val alreadyExists = msgs.any { it.id == real.id }
            val newMsgs = msgs.mapNotNull { m ->
                if (m.id == localId) {
                    if (alreadyExists) null else real
                } else m
            }
            curMap + (conversationId to newMsgs)
        }
        applyReceipts(conversationId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general handler, so a cancelled send is not marked
        // as failed.
        throw e
    } catch (e: Exception) {
        // Flag the local placeholder as not sent
        _activeChatMessages.update { curMap ->
            val msgs = curMap[conversationId] ?: emptyList()
            val newMsgs = msgs.map { m ->
                if (m.id == localId) m.copy(content = "⚠ No enviado") else m
            }
            curMap + (conversationId to newMsgs)
        }
        throw e
    }
}
