/*
 * Immutable snapshot of a viewed profile: identity, counts, follow state, access flag, and the
 * posts and highlights shown on it.
 */
package com.example.waijep.model

/**
 * Tier, posts, highlights and loading have defaults, so construction needs only the remaining
 * fields.
 */
data class ViewedProfile(
    val id: String,
    val handle: String,
    val fullName: String,
    val bio: String,
    val avatarUrl: String,
    val isVerified: Boolean,
    val verificationTier: VerificationTier = VerificationTier.NONE,
    val isPrivate: Boolean,
    val isCreator: Boolean,
    val followersCount: Int,
    val followingCount: Int,
    val eventsCount: Int,
    val followState: String,
    val canView: Boolean,
    val posts: List<GridMediaItem> = emptyList(),
    val highlights: List<Highlight> = emptyList(),
    val loading: Boolean = false,
)
