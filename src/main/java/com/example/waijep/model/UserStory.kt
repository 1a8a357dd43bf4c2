/*
 * Immutable record of one story: author details, media URL, title and timestamp, plus three flags
 * that default to false.
 */
package com.example.waijep.model

data class UserStory(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorHandle: String,
    val authorAvatarUrl: String,
    val mediaUrl: String,
    val title: String,
    val timestamp: String,
    val isVideo: Boolean = false,
    val isViewed: Boolean = false,
    val isCurrentUser: Boolean = false,
)
