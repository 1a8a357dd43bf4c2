package com.example.waijep.model

/**
 * Has the same fields as EventCheckinResult, plus checkedIn. No defaults.
 */
data class EventAttendee(
    val userId: String,
    val handle: String,
    val fullName: String,
    val avatarUrl: String,
    val checkedIn: Boolean,
)
