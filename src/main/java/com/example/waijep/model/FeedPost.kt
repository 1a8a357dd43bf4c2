package com.example.waijep.model

/** A photo or video post in your feed. */
data class FeedPost(
    val id: String,
    val authorName: String,
    val authorHandle: String,
    val authorCompany: String,
    val authorAvatarUrl: String,
    val isVerified: Boolean = true,
    val verificationTier: VerificationTier = VerificationTier.NONE,
    val isAdmin: Boolean = false,
    val mediaUrl: String,
    val caption: String,
    val timestamp: String,
    val likesCount: Int,
    val commentsCount: Int,
    val isLiked: Boolean = false,
    val isBookmarked: Boolean = false,
    val isVideo: Boolean = false,
    val videoDuration: String? = null,
    val videoUrl: String? = null,
    val place: String = "",
    val isMine: Boolean = false, // my own post
    val authorId: String = "",   // the author's account id
    val authorFollowing: Boolean = false, // whether *I* follow this author
    val isPrivate: Boolean = false,
    val allowedViewers: List<String> = emptyList(),
)
