/*
 * Immutable user identity: id, handle, full name and avatar URL, none defaulted.
 */
package com.example.waijep.model

data class EventCheckinResult(
    val userId: String,
    val handle: String,
    val fullName: String,
    val avatarUrl: String,
)
