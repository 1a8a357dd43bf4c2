package com.example.waijep.data

import com.example.waijep.model.ChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** Build the body, POST it, swap the temp placeholder for the server-confirmed
 * message, then re-apply read receipts. On a send failure the placeholder is
 * marked "⚠ No enviado" and the error rethrows. */
internal suspend fun WaijepRepository.dispatchSpecialRemote(
    client: ApiClient, conversationId: String,
    build: suspend (ApiClient) -> JSONObject, local: ChatMessage
) {
    try {
        val body = build(client)
        val resp = client.post("/conversations/$conversationId/messages", body)
        val real = resp.toChatMessage(myUserId)
        _activeChatMessages.update { c ->
            val cur = c[conversationId] ?: emptyList()
            // If the confirmed id is already in the list, the placeholder is dropped instead of
            // swapped, so the message never appears twice.
            val alreadyReal = cur.any { it.id == real.id }
            c + (conversationId to cur.mapNotNull { m ->
                if (m.id == local.id) { if (alreadyReal) null else real } else m
            })
        }
        // Receipts are applied after the swap so they see the server id rather than the temp one.
        applyReceipts(conversationId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A conversation missing from the map ends up as an empty list here.
        _activeChatMessages.update { c ->
            c + (conversationId to (c[conversationId]
                ?.map { m -> if (m.id == local.id) m.copy(content = "⚠ No enviado") else m } ?: emptyList()))
        }
        throw e
    }
}
