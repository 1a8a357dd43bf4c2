/*
 * Holds one author's story items plus author details.
 */
package com.example.waijep.model

data class StoryGroup(
    val authorId: String,
    val authorName: String,
    val authorHandle: String,
    val authorAvatarUrl: String,
    val isMine: Boolean,
    val items: List<StoryItem>
) {
    /**
     * False when items is empty.
     */
    val hasUnseen: Boolean get() = items.any { !it.isViewed }
}
