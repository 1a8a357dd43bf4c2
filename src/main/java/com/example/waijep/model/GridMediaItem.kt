/*
 * Describes one photo or video tile in a media grid.
 */
package com.example.waijep.model

/**
 * Counts, caption and timestamp get fixed defaults; durationText and videoUrl default to null.
 */
data class GridMediaItem(
    val id: String,
    val isVideo: Boolean,
    val mediaUrl: String,
    val title: String,
    val durationText: String? = null,
    val likesCount: Int = 120,
    val commentsCount: Int = 18,
    val isLiked: Boolean = false,
    val caption: String = "",
    val timestamp: String = "Publicado recientemente",
    val videoUrl: String? = null, // URL de la secuencia de video
)
