/*
 * Immutable pair of a token string and its lifetime in seconds.
 */
package com.example.waijep.model

data class EventCheckinToken(
    val token: String,
    val expiresInSec: Int,
)
