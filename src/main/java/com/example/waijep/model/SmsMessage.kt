/*
 * A text message with recipient details; status defaults to a fixed string.
 */
package com.example.waijep.model

data class SmsMessage(
    val id: String,
    val recipientPhone: String,
    val recipientName: String,
    val text: String,
    val timestamp: String,
    val status: String = "Enviado con éxito"
)
