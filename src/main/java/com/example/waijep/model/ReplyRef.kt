/*
 * Reference to a replied-to message, including whether it was deleted.
 */
package com.example.waijep.model

data class ReplyRef(
    val id: String,
    val senderName: String,
    val text: String,
    val deleted: Boolean,
)
