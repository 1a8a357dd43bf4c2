/*
 * Immutable record of one comment on a post, carrying the author's name, handle and avatar
 * alongside the text.
 */
package com.example.waijep.model

data class Comment(
    val id: String,
    val postId: String,
    val authorId: String = "current_user",
    val authorName: String,
    val authorHandle: String,
    val authorAvatarUrl: String,
    val content: String,
    val timestamp: String
)
