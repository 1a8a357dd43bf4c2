/*
 * Sends a new event built from a CreateEventDraft to the server and turns the reply into a
 * confirmed event. That event is put at the head of the repository's confirmed-events list, and a
 * local notification is added whose title, wording and scope depend on whether the event is
 * private. The profile is then refreshed. Each step runs only after the previous one returns, so a
 * failed post leaves the list, the notifications and the profile untouched.
 */
package com.example.waijep.data

import com.example.waijep.model.CreateEventDraft
import com.example.waijep.model.NotificationScope
import com.example.waijep.model.NotificationTargetType
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

suspend fun createEventRemote(
    draft: CreateEventDraft,
    client: ApiClient,
    repository: WaijepRepository,
) {
    // Latitude and longitude are added only when the draft has them, so a missing coordinate
    // leaves its key out instead of sending null; invitees always go as a JSON array, empty if
    // there are none.
    val payload = JSONObject()
        .put("title", draft.title)
        .put("venue", draft.venue)
        .put("city", draft.city)
        .put("date_day", draft.dateDay)
        .put("date_month", draft.dateMonth)
        .put("time", draft.time)
        .put("tier_name", draft.tierName)
        .put("is_private", draft.isPrivate)
        .put("invitees", JSONArray(draft.invitees))
        .also { p -> draft.latitude?.let { p.put("latitude", it) } }
        .also { p -> draft.longitude?.let { p.put("longitude", it) } }

    // Throws on any non-2xx reply, which stops the function before anything local changes.
    val json = client.post("/events", payload)
    val event = json.toConfirmedEvent()

    // The new event goes first, ahead of existing ones.
    repository._confirmedEvents.update { list -> listOf(event) + list }

    // optInt gives 0 when notified_count is missing, so the message then reads 0.
    val notifiedCount = json.optInt("notified_count")
    // Private events notify VIP friends, public ones all followers; both target the new event.
    if (draft.isPrivate) {
        repository.addNotification(
            title = "Invitación a Evento Privado Enviada",
            message = "Se notificó a $notifiedCount conexiones sobre: '${event.title}'",
            scope = NotificationScope.VIP_FRIENDS,
            targetId = event.id,
            targetType = NotificationTargetType.EVENT,
            eventId = event.id,
        )
    } else {
        repository.addNotification(
            title = "Evento Público Difundido",
            message = "Se notificó a $notifiedCount seguidores sobre: '${event.title}'",
            scope = NotificationScope.ALL_FOLLOWERS,
            targetId = event.id,
            targetType = NotificationTargetType.EVENT,
            eventId = event.id,
        )
    }

    // Runs last, once the event and its notification are already in place.
    repository.refreshProfileQuietly()
}
