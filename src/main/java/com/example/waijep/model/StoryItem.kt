/*
 * Immutable value for one story entry, holding author details, media and thumbnail URLs and viewed
 * or mine flags; likesCount, isLiked and createdAt default to zero or false when omitted.
 */
package com.example.waijep.model

data class StoryItem(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorHandle: String,
    val authorAvatarUrl: String,
    val mediaUrl: String,
    val thumbUrl: String,
    val isVideo: Boolean,
    val caption: String,
    val timestamp: String,
    val isViewed: Boolean,
    val isMine: Boolean,
    val likesCount: Int = 0,
    val isLiked: Boolean = false,
    val createdAt: Long = 0L
)
