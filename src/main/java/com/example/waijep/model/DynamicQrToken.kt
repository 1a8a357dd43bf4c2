/*
 * Immutable value pairing a ticket's token code and signature with countdown seconds, timestamp
 * and seed.
 */
package com.example.waijep.model

data class DynamicQrToken(
    val ticketId: String,
    val tokenCode: String,
    val hashSignature: String,
    val remainingSeconds: Int,
    val totalSeconds: Int = 15,
    val timestamp: Long,
    val matrixSeed: Long,
)
