package com.example.waijep.data

import android.content.Context
import com.example.waijep.model.AppNotification
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.EventCard
import com.example.waijep.model.EventCheckinResult
import com.example.waijep.model.NotificationScope
import com.example.waijep.model.NotificationTargetType
import com.example.waijep.model.SmsMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class WaijepRepository(context: Context? = null) {
    private val TAG = "WaijepRepository"
    private val api = context?.let { ApiClient(it) }

    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    val notifications: StateFlow<List<AppNotification>> = _notifications

    private val _sentSmsList = MutableStateFlow<List<SmsMessage>>(emptyList())
    val sentSmsList: StateFlow<List<SmsMessage>> = _sentSmsList

    private val _groups = MutableStateFlow<List<ConversationItem>>(emptyList())
    val groups: StateFlow<List<ConversationItem>> = _groups

    private val _directs = MutableStateFlow<List<ConversationItem>>(emptyList())
    val directs: StateFlow<List<ConversationItem>> = _directs

    val activeChatMessages: StateFlow<Map<String, List<ChatMessage>>> = MutableStateFlow(emptyMap())

    private var activeConversationId: String? = null

    private var localCounter = 0L
    // ===================== API INTEGRADA =====================
    suspend fun verifyEventCheckin(eventId: String, token: String): Pair<EventCheckinResult?, String?> {
        // Without a client there is no result, only a message.
        val client = api ?: return null to "Sin conexi\u00f3n"
        return try {
            val body = JSONObject().put("token", token)
            val response = client.post("/events/$eventId/verify-checkin", body)
            val result = EventCheckinResult(
                userId = str(response, "user_id"),
                userHandle = "@${str(response, "handle")}",
                fullName = str(response, "full_name"),
                avatarUrl = str(response, "avatar_url")
            )
            result to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { null to e.userMessage() }
    }

    // --- EVENTOS (API) ---
    suspend fun loadUserEvents(handleWithAt: String): Pair<List<EventCard>, String?> {
        // Without a client this is not treated as an error. The list is empty and the message is
        // null.
        val client = api ?: return emptyList<EventCard>() to null
        return try {
            // Only one leading "@" is removed, so "@ana" becomes "ana". A handle without "@"
            // passes through unchanged.
            val handle = handleWithAt.removePrefix("@")
            val response = client.get("/users/$handle/events")
            val mapped = response.mapArray("events") { it.toEventCard() }
            mapped to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList<EventCard>() to e.userMessage()
        }
    }

    // --- NOTIFICACIONES (API) ---
    private suspend fun loadNotifications() {
        val client = api ?: return
        val response = client.get("/notifications")
        _notifications.value = response.mapArray("notifications") { it.toNotification() }
    }

    // Server-side ids are purely numeric; local ones carry a prefix.
    private fun isServerId(id: String): Boolean = id.isNotEmpty() && id.all { it.isDigit() }

    fun markNotificationAsRead(id: String) {
        // The local list changes first, so the UI reflects the change even when there is no client
        // or the request fails.
        _notifications.update { list ->
            list.map { if (it.id == id) it.copy(isRead = true) else it }
        }
        val client = api ?: return
        // Ids that fail isServerId are never sent to the server; the read flag changes only
        // locally.
        if (!isServerId(id)) return
        launchSafe(false) { client.patch("/notifications/$id/read") }
    }

    fun markAllNotificationsAsRead() {
        _notifications.update { list ->
            list.map { it.copy(isRead = true) }
        }
        val client = api ?: return
        launchSafe(false) { client.post("/notifications/read-all") }
    }

    fun clearAllNotifications() {
        _notifications.value = emptyList()
        val client = api ?: return
        launchSafe(false) { client.delete("/notifications") }
    }

    fun addNotification(
        title: String,
        message: String,
        scope: NotificationScope,
        eventId: String? = null,
        targetType: NotificationTargetType = NotificationTargetType.SECURITY_SYSTEM,
        targetId: String? = null
    ) {
        val newNotification = AppNotification(
            id = "local_notif_${System.currentTimeMillis()}_${localCounter++}",
            title = title,
            message = message,
            timestamp = "Ahora",
            isRead = false,
            scope = scope,
            relatedEventId = eventId,
            targetType = targetType,
            targetId = targetId
        )
        // New notifications go first, so the list stays newest-first.
        _notifications.update { list ->
            listOf(newNotification) + list
        }
        val client = api ?: return
        launchSafe(false) {
            client.post("/notifications", JSONObject().apply {
                put("title", title)
                put("message", message)
                put("scope", scope.name)
                put("target_type", targetType.name)
                if (targetId != null) put("target_id", targetId)
                if (eventId != null) put("related_event_id", eventId)
            })
            // Reloading replaces the whole list with the server's, so the local_notif_ entry added
            // above is dropped once the fetch succeeds.
            loadNotifications()
        }
    }

    // --- SMS SALIENTES (API) ---
    private suspend fun loadSms() {
        val client = api ?: return
        val response = client.get("/sms")
        _sentSmsList.value = response.mapArray("sms") { it.toSmsMessage() }
    }

    fun recordSentSms(phone: String, name: String, text: String) {
        val newSms = SmsMessage(
            id = "local_sms_${System.currentTimeMillis()}_${localCounter++}",
            phoneNumber = phone,
            recipientName = name.ifBlank { "Contacto Telef\u00f3nico" },
            text = text,
            timestamp = "Ahora"
        )
        _sentSmsList.update { listOf(newSms) + it }
        
        // Each recorded SMS also adds a notification, which is posted to the server as well when a
        // client exists.
        addNotification(
            title = "SMS Enviado de Tel\u00e9fono a Tel\u00e9fono",
            message = "Mensaje SMS transmitido a $phone (${newSms.recipientName}) con confirmaci\u00f3n de entrega.",
            scope = NotificationScope.SYSTEM
        )
        val client = api ?: return
        launchSafe(false) {
            client.post("/sms", JSONObject().apply {
                put("phone", phone)
                // The raw name is sent, even when blank, not the fallback label shown locally.
                put("name", name)
                put("text", text)
            })
        }
    }

    // --- CONVERSACIONES (API) ---
    private fun applyConversations(all: List<ConversationItem>) {
        // The open conversation always shows zero unread, whatever count the server sends.
        val fixed = all.map { if (it.id == activeConversationId) it.copy(unreadCount = 0) else it }
        // Each item lands in exactly one of groups or directs, chosen by isGroup.
        _groups.value = fixed.filter { it.isGroup }
        _directs.value = fixed.filterNot { it.isGroup }
    }

}
