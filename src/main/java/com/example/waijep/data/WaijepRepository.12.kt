package com.example.waijep.data

import com.example.waijep.model.AppNotification
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.NotificationTargetType
import com.example.waijep.model.ReplyRef
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

enum class OAuthProvider(val value: String) { GOOGLE("google"), FACEBOOK("facebook") }

/**
 * Single data layer between the UI and the backend. Exposes StateFlows and
 * user-triggered actions; each action is an HTTP call to the API. Messages and
 * presence also arrive live over a WebSocket and are merged into the same StateFlows.
 *
 * Messages are grouped per conversation, so an incoming message only changes the
 * list of that one chat.
 */
class WaijepRepository {

    // --- Real backend -----------------------------------------------------
    private val api: ApiClient? = ApiClient()

    /** Run a backend call off the UI thread, reporting any failure when [report] is set. */
    private fun launchSafe(report: Boolean = true, block: suspend () -> Unit) {
        // Each call gets its own IO scope, not tied to any lifecycle. With report = false,
        // failures are swallowed silently.
        CoroutineScope(Dispatchers.IO).launch {
            try { block() } catch (e: Exception) { if (report) reportError(e) }
        }
    }

    // --- Identidad y flags expuestos a la UI ------------------------------
    var currentUserName: String? = null
        private set
    var myUserId: String? = null
        private set
    val currentUserHandle: String? get() = AppState.handle

    // --- StateFlows principales -------------------------------------------
    private val _events = MutableStateFlow<List<WaijepEvent>>(emptyList())

    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())

    private val _groups = MutableStateFlow<List<ConversationItem>>(emptyList())

    private val _directs = MutableStateFlow<List<ConversationItem>>(emptyList())

    /** Mensajes agrupados por conversación: cada chat se recompone sólo por la suya. */
    private val _activeChatMessages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())

    private val _followedGroupIds = MutableStateFlow<Set<String>>(emptySet())

    private val _eventParticipantRoles = MutableStateFlow<Map<String, EventParticipantRole?>>(emptyMap())

    fun setupGroupsSync(groups: List<ConversationItem>) {
        _groups.value = groups
        // Followed ids are rebuilt from the given groups, replacing the previous set.
        _followedGroupIds.value = groups.mapTo(mutableSetOf()) { it.id }
    }

    private var onSystemNotification: ((id: Int?, title: String?, message: String?, type: String?) -> Unit)? = null
    fun setOnSystemNotification(callback: (id: Int?, title: String?, message: String?, type: String?) -> Unit) {
        onSystemNotification = callback
    }

    var activeConversationId: String? = null

    /** Counter that keeps local message ids unique within the same millisecond. */
    private var localCounter = 0L

    // --- Grupos y DMs -----------------------------------------------------


    fun sendMessage(
        conversationId: String,
        text: String,
        conversationName: String,
        replyTo: ChatMessage?
    ) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // The counter suffix keeps ids distinct when two sends land in the same millisecond, e.g.
        // "local_msg_<ms>_0" then "local_msg_<ms>_1".
        val localId = "local_msg_${System.currentTimeMillis()}_${localCounter++}"
        // Unknown conversations are treated as direct chats for the preview.
        val convIsGroup = conversationById(conversationId)?.isGroup ?: false
        val reply = replyTo?.let {
            ReplyRef(
                it.id,
                it.senderName,
                it.content,
                it.isDeleted
            )
        }

        // The message is shown right away with status "SENDING" under the local id. The server
        // reply later swaps it in place by that id.
        appendMessage(
            conversationId,
            ChatMessage(
                localId,
                "Yo",
                trimmed,
                formatClock(System.currentTimeMillis()),
                true,
                myUserId,
                "SENDING",
                reply
            )
        )
        updateConversation(conversationId, moveToTop = true) {
            it.copy(
                preview = previewText(convIsGroup, true, "", trimmed),
                timestamp = "Ahora",
                unreadCount = 0
            )
        }

        // With no client the message stays local, still marked "SENDING".
        val client = api ?: return
        launchSafe {
            val body = JSONObject()
                .put("client_id", localId)
                .put("content", trimmed)
            replyTo?.let { body.put("reply_to_id", it.id) }
            val saved = client.post("/conversations/$conversationId/messages", body)
            val real = toChatMessage(saved, myUserId)
            replaceMessage(conversationId, localId, real)
            // After saving, preview and timestamp take the server's content and time.
            updateConversation(conversationId, moveToTop = true) {
                it.copy(
                    preview = previewText(it.isGroup, true, "", real.content),
                    timestamp = real.timestamp
                )
            }
        }
    }

    private fun replaceMessage(
        conversationId: String,
        localId: String,
        real: ChatMessage
    ) {
        _activeChatMessages.update { all ->
            val list = all[conversationId] ?: emptyList()
            val idx = list.indexOfFirst { it.id == localId }
            // If the local message is gone, the same map is returned, so the StateFlow does not
            // emit.
            if (idx < 0) return@update all
            val updated = list.toMutableList().apply { set(idx, real) }
            all + (conversationId to updated)
        }
    }

    private fun appendMessage(conversationId: String, msg: ChatMessage) {
        _activeChatMessages.update { all ->
            val list = all[conversationId] ?: emptyList()
            // A message whose id is already listed is ignored, so repeated deliveries do not
            // duplicate it.
            if (list.any { it.id == msg.id }) return@update all
            all + (conversationId to (list + msg))
        }
    }

    // --- Tiempo real ------------------------------------------------------

    private fun onIncomingMessage(m: JSONObject) {
        val convId = str(m, "conversation_id")
        val msg = toChatMessage(m, myUserId)
        val conv = conversationById(convId)
        // Unknown conversation: reload the list, then alert if it now exists. The message is not
        // appended and no unread count changes here.
        if (conv == null) {
            launchSafe(report = false) {
                refreshConversations()
                conversationById(convId)?.let { alertIncoming(it, msg) }
            }
            return
        }
        alertIncoming(conv, msg)
        val known = _activeChatMessages.value.containsKey(convId)
        // Only append if this chat's messages are already in the map or the chat is open.
        // Otherwise the map would gain a list holding just this one message.
        if (known || activeConversationId == convId) appendMessage(convId, msg)
        val openChat = activeConversationId == convId
        updateConversation(convId, moveToTop = true) {
            // Unread grows only for others' messages while the chat is closed. In every other case
            // it resets to 0.
            val unread = if (!msg.isFromMe && !openChat) it.unreadCount + 1 else 0
            it.copy(
                preview = previewText(it.isGroup, msg.isFromMe, msg.senderName, msg.content),
                timestamp = msg.timestamp,
                unreadCount = unread
            )
        }
        // Si el chat está abierto, marca leído en el servidor.
        val client = api
        if (openChat && !msg.isFromMe && client != null) {
            launchSafe(report = false) {
                client.post("/conversations/$convId/read", JSONObject())
            }
        }
    }

    private fun alertIncoming(conv: ConversationItem, msg: ChatMessage) {
        if (msg.isFromMe) return
        // Do not show system notification if the app is in the foreground and viewing this chat
        if (AppState.isForeground && activeConversationId == conv.id) return

        val title = if (conv.isGroup) conv.name else msg.senderName
        // In groups only the first word of the sender name prefixes the text.
        val text = if (conv.isGroup) "${msg.senderName.substringBefore(' ')}: ${msg.content}" else msg.content
        // Chat notification ids are offset by 1000000, e.g. conversation "42" gives 1000042.
        // Non-numeric ids all map to 1000000.
        onSystemNotification?.invoke((conv.id.toIntOrNull() ?: 0) + 1000000, title, text, "messages")
    }

    private fun handleSocketText(text: String) {
        // Frames that are not valid JSON are dropped without reporting.
        val event = try { JSONObject(text) } catch (e: Exception) { return }
        when (str(event, "type")) {
            "message" -> event.optJSONObject("message")?.let { onIncomingMessage(it) }
            "presence" -> {
                val uid = str(event, "user_id"); val online = event.optBoolean("online")
                _directs.update { list ->
                    list.map { if (it.peerId == uid) it.copy(isOnline = online) else it }
                }
            }
            "message_deleted" -> {
                markDeleted(str(event, "conversation_id"), str(event, "message_id"))
                launchSafe(report = false) { refreshConversations() }
            }
            "receipts" -> {
                val cid = str(event, "conversation_id")
                setReceipts(cid, event.optJSONArray("receipts"))
                applyReceipts(cid)
            }
            "notification" -> {
                event.optJSONObject("notification")?.let { json ->
                    val newNotif = toNotification(json)
                    _notifications.update { list ->
                        listOf(newNotif) + list.filter { it.id != newNotif.id }
                    }
                    if (newNotif.targetType == NotificationTargetType.PROFILE) {
                        refreshProfileQuietly()
                    }
                    val notifType = when (newNotif.targetType) {
                        NotificationTargetType.EVENT -> "events"
                        NotificationTargetType.SECURITY_SYSTEM -> "security"
                        else -> "social"
                    }
                    // Non-numeric ids become 0. Numeric ids above Int range keep only their low 32
                    // bits after toInt().
                    onSystemNotification?.invoke(newNotif.id.toLongOrNull()?.toInt() ?: 0, newNotif.title, newNotif.message, notifType)
                }
            }
            "conversation" -> launchSafe(report = false) { refreshConversations() }
        }
    }

    suspend fun openDirectChat(handle: String): ConversationItem? {
        val client = api ?: return null
        return try {
            val json = client.post("/conversations/direct", JSONObject().put("handle", handle.removePrefix("@")))
            val conv = toConversationItem(json, myUserId)
            // Prepend only if the conversation is not already listed. An existing entry is left
            // unchanged.
            _directs.update { list -> if (list.any { it.id == conv.id }) list else listOf(conv) + list }
            conv
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { reportError(e); null }
    }

}
