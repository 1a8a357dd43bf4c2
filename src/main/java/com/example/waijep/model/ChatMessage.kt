package com.example.waijep.model

/**
 * Only the first five fields lack defaults; audio, sticker and attachments default to empty, zero
 * or null.
 */
data class ChatMessage(
    val id: String,
    val senderName: String,
    val content: String,
    val timestamp: String,
    val isFromMe: Boolean,
    val senderId: String = "",
    val status: String = "SENT",
    val replyTo: ReplyRef? = null,
    val isDeleted: Boolean = false,
    val event: EventCard? = null,

    // Mensaje de audio (nota de voz)
    val audioUrl: String = "",
    val audioMs: Int = 0,

    // Sticker del mensaje
    val sticker: String = "",

    // Publicación compartida
    val sharedPost: SharedPost? = null,

    // Imagen enviada en el chat
    val imageUrl: String = "",

    // Reacción (❤️): cuántas tiene y si una es mía
    val reactionCount: Int = 0,
    val reactedByMe: Boolean = false
)
