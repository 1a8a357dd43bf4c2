/*
 * Immutable display data for one event, with its date held as separate day and month strings.
 */
package com.example.waijep.model

/**
 * Organizer, count, host flag and coordinates default to empty, zero, false or null, so callers
 * may omit them.
 */
data class EventCard(
    val id: String,
    val title: String,
    val dateDay: String,
    val dateMonth: String,
    val time: String,
    val venue: String,
    val city: String,
    val isPrivate: Boolean,
    val organizerName: String = "",
    val attendeeCount: Int = 0,
    val isHost: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    /** Null when the distance is unknown. */
    val distanceKm: Double? = null,
)
