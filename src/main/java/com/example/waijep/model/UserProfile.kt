/*
 * Immutable profile value in which follower, connection and event counts are stored as strings
 * rather than numbers, while email, verification, online-status, privacy and creator fields take
 * defaults when omitted.
 */
package com.example.waijep.model

data class UserProfile(
    val fullName: String,
    val handle: String,
    val email: String = "",
    val isVerified: Boolean = true,
    val verificationTier: VerificationTier = VerificationTier.NONE,
    val emailVerified: Boolean = false,
    val showOnlineStatus: Boolean = true,
    val avatarUrl: String,
    val bio: String,
    val followersCount: String,
    val connectionsCount: String,
    val eventsCount: String,
    val highlights: List<StoryHighlight>,
    val boardItems: List<GridMediaItem>,
    val isPrivate: Boolean = false,
    val isCreator: Boolean = false
)
