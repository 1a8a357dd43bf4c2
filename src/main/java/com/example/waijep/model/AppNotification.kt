package com.example.waijep.model

// =============================================================================
// NOTIFICATIONS
// =============================================================================
data class AppNotification(
    val id: String,
    val title: String,
    val message: String,
    val timestamp: String,
    val isRead: Boolean = false,
    val scope: NotificationScope = NotificationScope.SYSTEM,
    val eventId: String? = null,
    val targetType: NotificationTargetType = NotificationTargetType.SECURITY_SYSTEM,
    val targetId: String? = null,
    val kind: String = "",
    val senderHandle: String = ""
)
