/*
 * A titled highlight entry with a preview icon and item count.
 */
package com.example.waijep.model

data class StoryHighlight(
    val id: String,
    val title: String,
    val previewIcon: String,
    val count: Int
)
