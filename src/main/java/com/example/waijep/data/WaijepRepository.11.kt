package com.example.waijep.data

import com.example.waijep.model.ChatMessage
import com.example.waijep.model.ConversationItem
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class WaijepRepository {

    private val api: ApiClient? = null

    var myUserId: String? = null
        private set

    // Listas vivas.
    private val _directs = MutableStateFlow<List<ConversationItem>>(emptyList())
    private val _groups = MutableStateFlow<List<ConversationItem>>(emptyList())

    // Conversaciones activas buscadas en el backend cuando el usuario las abrió.
    private val _activeChatMessages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())

    private val _receipts = MutableStateFlow<Map<String, List<Receipt>>>(emptyMap())
    private var activeConversationId: String? = null

    private class Receipt(val userId: String, val delivered: Long, val read: Long)

    private var localCounter = 0L

    private suspend fun refreshConversations() {
        val client = api ?: return
        val body = client.get("/conversations")
        val conversations = mapArray(body, "conversations") { it.toConversationItem(myUserId) }
        applyConversations(conversations)
    }

    /** Marca la conversación abierta, pone a cero sus no leídos y carga sus mensajes. */
    fun setActiveConversation(id: String?) {
        activeConversationId = id
        if (id == null) return
        // Opening a chat clears its unread count without reordering the list.
        updateConversation(id, moveToTop = false) { it.copy(unread = 0) }
        launchSafe { loadMessages(id) }
    }

    /**
     * Trae los mensajes de una conversación del servidor.
     * También marca los mensajes como leídos.
     */
    private suspend fun loadMessages(convId: String) {
        val client = api ?: return
        val body = client.get("/conversations/$convId/messages")
        val list = mapArray(body, "messages") { it.toChatMessage(myUserId) }
        setReceipts(convId, body.optJSONArray("receipts"))
        _activeChatMessages.update { current ->
            val existing = current[convId].orEmpty()
            // Conserva los locales que aún no están en el servidor.
            val locals = existing.filter { it.id.startsWith("local_") }
            // Server messages come first and pending local ones are kept after them.
            current + (convId to (list + locals))
        }
        applyReceipts(convId)
        // The read mark is posted only after the messages and receipts are applied.
        client.post("/conversations/$convId/read")
    }

    private fun applyConversationUpdate(
        transform: (ConversationItem) -> ConversationItem,
        moveToTop: Boolean,
        id: String,
        list: List<ConversationItem>,
    ): List<ConversationItem> {
        // An id missing from this list leaves it unchanged, so updating both lists only touches
        // the one that holds it.
        val target = list.firstOrNull { it.id == id } ?: return list
        val updatedItem = transform(target)
        return if (moveToTop) {
            // Moving to the top also stamps updatedAtMs with the current time.
            listOf(updatedItem.copy(updatedAtMs = System.currentTimeMillis())) + list.filter { it.id != id }
        } else {
            list.map { if (it.id == id) updatedItem else it }
        }
    }

    private fun updateConversation(
        id: String,
        moveToTop: Boolean,
        transform: (ConversationItem) -> ConversationItem,
    ) {
        _directs.update { list -> applyConversationUpdate(transform, moveToTop, id, list) }
        _groups.update { list -> applyConversationUpdate(transform, moveToTop, id, list) }
    }

    private fun conversationById(id: String): ConversationItem? =
        _directs.value.firstOrNull { it.id == id } ?: _groups.value.firstOrNull { it.id == id }

    // ── Recibos (doble check) ──

    private fun setReceipts(convId: String, arr: JSONArray?) {
        if (arr == null) return
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // optLong gives 0 for a missing field, and that never covers a positive message id.
            Receipt(o.str("user_id"), o.optLong("delivered"), o.optLong("read"))
        }
        // This replaces the whole receipt list of the conversation rather than merging it.
        _receipts.update { it + (convId to list) }
    }

    /** Estado visible de un mensaje: comparamos su id contra los recibos de los demás. */
    private fun statusFor(convId: String, msg: ChatMessage): String {
        // Local ids such as "local_st_…" aren't numeric, so they stay SENDING. Server ids are
        // compared against receipt watermarks: read = 42 covers every id up to 42.
        val t = msg.id.toLongOrNull() ?: return "SENDING"
        val others = _receipts.value[convId].orEmpty().filter { it.userId != myUserId }
        return when {
            // all() is true on an empty list, so without isNotEmpty() a chat with no other
            // receipts would show SEEN.
            others.isNotEmpty() && others.all { it.read >= t } -> "SEEN"
            // DELIVERED needs only one other participant, while SEEN needs all of them.
            others.any { it.delivered >= t } -> "DELIVERED"
            else -> "SENT"
        }
    }

    /** Recalcula los ticks de mis mensajes con los recibos más recientes. */
    private fun applyReceipts(convId: String) = _activeChatMessages.update { cur ->
        val list = cur[convId] ?: return@update cur
        val refreshed = list.map { m ->
            if (m.isFromMe && !m.isDeleted) m.copy(status = statusFor(convId, m)) else m
        }
        cur + (convId to refreshed)
    }

    /** Pinta un mensaje como borrado en local (y en sus responder-a). */
    private fun markDeleted(convId: String, messageId: String) = _activeChatMessages.update { cur ->
        val list = cur[convId] ?: return@update cur
        val updated = list.map { m ->
            when {
                m.id == messageId ->
                    m.copy(
                        text = "",
                        isDeleted = true,
                        mediaUrl = null,
                        preview = "",
                        stickerId = "",
                        localPath = null,
                    )
                // Replies quoting the deleted message also lose the quoted text.
                m.replyTo?.id == messageId ->
                    m.copy(replyTo = m.replyTo?.copy(text = "", isDeleted = true))
                else -> m
            }
        }
        cur + (convId to updated)
    }

    /** Borra un mensaje propio. */
    fun deleteMessage(conversationId: String, msg: ChatMessage) {
        if (!msg.isFromMe || msg.isDeleted) return
        markDeleted(conversationId, msg.id)            // borrado optimista
        val client = api ?: return
        // Ids that isServerId rejects are only hidden locally and no delete request is sent.
        if (!isServerId(msg.id)) return                // mensaje aún local, ya quedó
        launchSafe { client.post("/messages/${msg.id}/delete") }
    }

    /** Añade un mensaje local ya construido, actualiza la vista previa y lo envía con el cuerpo de [build]. */
    private fun dispatchSpecial(
        conversationId: String,
        local: ChatMessage,
        preview: String,
        build: suspend (ApiClient) -> JSONObject,
    ) {
        // With no client nothing is appended, so no message stays stuck in SENDING.
        val client = api ?: return
        appendMessage(conversationId, local)
        updateConversation(conversationId, moveToTop = true) {
            it.copy(
                lastMessage = "Yo: $preview",
                lastTime = "Ahora",
                unread = 0,
            )
        }
        launchSafe {
            try {
                val j = client.post("/conversations/$conversationId/messages", build(client))
                _activeChatMessages.update { current ->
                    val list = current[conversationId] ?: return@update current
                    // If the reply has no id, the message keeps its local id and stays SENDING.
                    val serverId = j.optString("id").takeIf { it.isNotBlank() } ?: return@update current
                    current + (conversationId to list.map { if (it.id == local.id) it.copy(id = serverId) else it })
                }
                // Once the id is numeric, statusFor can move the message past SENDING.
                applyReceipts(conversationId)
            } catch (e: Exception) {
                // On failure only the local message is removed; the conversation preview keeps the
                // text set above.
                _activeChatMessages.update { current ->
                    current + (conversationId to current[conversationId].orEmpty().filter { it.id != local.id })
                }
            }
        }
    }

    /** Envía un sticker. */
    fun sendSticker(conversationId: String, emoji: String) {
        val local = ChatMessage(
            id = "local_st_${System.currentTimeMillis()}_${localCounter++}",
            author = "Yo",
            text = emoji,
            time = formatClock(System.currentTimeMillis()),
            isFromMe = true,
            senderId = myUserId,
            status = "SENDING",
            stickerId = emoji,
        )
        dispatchSpecial(conversationId, local, emoji) {
            JSONObject().put("sticker", emoji)
        }
    }

    /** Envía un mensaje de voz. */
    fun sendVoice(conversationId: String, file: File, durationMs: Long) {
        val local = ChatMessage(
            id = "local_vo_${System.currentTimeMillis()}_${localCounter++}",
            author = "Yo",
            text = "\uD83C\uDFA4 Mensaje de voz",
            time = formatClock(System.currentTimeMillis()),
            isFromMe = true,
            senderId = myUserId,
            status = "SENDING",
            durationMs = durationMs.toInt(),
        )
        dispatchSpecial(conversationId, local, "\uD83C\uDFA4 Mensaje de voz") {
            it.postAudio("/uploads/voice", file, durationMs)
        }
    }
}
