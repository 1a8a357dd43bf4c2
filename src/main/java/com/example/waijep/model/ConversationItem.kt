/*
 * Holds one conversation entry, a direct chat or group with its latest message and unread count,
 * plus profile fields that take defaults when not given.
 */
package com.example.waijep.model

/**
 * memberCount stays null unless supplied, and timestamp is kept as text beside lastAtMs, a
 * separate Long defaulting to zero.
 */
data class ConversationItem(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val lastMessage: String,
    val timestamp: String,
    val unreadCount: Int,
    val isGroup: Boolean,
    val isOnline: Boolean = true,
    val memberCount: Int? = null,
    val handle: String = "@user",
    val bio: String = "Líder corporativo en Waijep B2B Network.",
    val isFollowing: Boolean = false,
    val peerId: String = "",
    val lastAtMs: Long = 0L,
)
