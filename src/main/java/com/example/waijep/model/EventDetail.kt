package com.example.waijep.model

/** Full event detail — the event itself plus who's going (the attendee list). */
data class EventDetail(
    val card: EventCard,
    val organizerId: String,
    val organizerHandle: String,
    val organizerAvatarUrl: String,
    val myRole: String,
    val canRsvp: Boolean,
    val ticketId: String,
    val attendees: List<EventAttendee>,
    val checkedInCount: Int,
)
