/*
 * Carries the fields of an event being drafted, with its date split into separate day and month
 * strings.
 */
package com.example.waijep.model

/**
 * Latitude and longitude are each optional on their own, and invitees default to an empty list.
 */
data class CreateEventDraft(
    val title: String,
    val venue: String,
    val city: String,
    val dateDay: String,
    val dateMonth: String,
    val time: String,
    val tierName: String,
    val isPrivate: Boolean,
    val invitees: List<String> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
)
