/*
 * Holds display data for one confirmed event: split date parts, time, venue, payment label and
 * progress, ticket tier, and optional coordinates and distance.
 */
package com.example.waijep.model

/**
 * isHost is derived from role only when no value is passed, so the defaults give role ORGANIZER
 * and isHost true.
 */
data class ConfirmedEvent(
    val id: String,
    val title: String,
    val dateDay: String,
    val dateMonth: String,
    val time: String,
    val venue: String,
    val city: String,
    val paymentStatusLabel: String,
    val paymentProgress: Float,
    val ticketId: String,
    val tierName: String,
    val seed: String,
    val role: String = "ORGANIZER",
    val isHost: Boolean = role == "ORGANIZER",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val distanceKm: Double? = null
)
