package com.example.waijep.data

import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.CreateEventDraft
import com.example.waijep.model.EventCheckinToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class WaijepRepository(private val api: ApiClient?) {

    private val _confirmedEvents = MutableStateFlow<List<ConfirmedEvent>>(emptyList())

    // Returns an error message, or null on success; events and notifications are refreshed afterwards.
    suspend fun setRsvp(id: String, going: Boolean): String? {
        // Without a client this reports success and sends nothing, unlike editEvent and
        // deleteEvent.
        val client = api ?: return null
        return try {
            val path = "/events/$id/rsvp"
            if (going) client.post(path) else client.delete(path)
            quietly { loadEvents() }
            quietly { loadNotifications() }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            userMessage(error)
        }
    }

    suspend fun editEvent(id: String, draft: CreateEventDraft): String? {
        val client = api ?: return "Sin conexión"
        return try {
            val body = JSONObject()
                .put("title", draft.title)
                .put("venue", draft.venue)
                .put("city", draft.city)
                .put("date_day", draft.dateDay)
                .put("date_month", draft.dateMonth)
                .put("time", draft.time)
                .put("tier_name", draft.tierName)
            // Null coordinates are left out of the body rather than sent as JSON null.
            draft.latitude?.let { body.put("latitude", it) }
            draft.longitude?.let { body.put("longitude", it) }
            val event = toConfirmedEvent(client.put("/events/$id", body))
            // Only an event already in the list is replaced; an id not present leaves the list
            // unchanged.
            _confirmedEvents.update { events ->
                events.map { if (it.id == id) event else it }
            }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            userMessage(error)
        }
    }

    suspend fun deleteEvent(id: String): String? {
        val client = api ?: return "Sin conexión"
        return try {
            client.delete("/events/$id")
            // Local removal happens only after the server delete succeeded.
            _confirmedEvents.update { events -> events.filterNot { it.id == id } }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            userMessage(error)
        }
    }

    suspend fun getEventCheckinToken(id: String): EventCheckinToken? {
        val client = api ?: return null
        return try {
            val json = client.get("/events/$id/qr-token")
            // A missing expires_in_sec yields 0 via optInt.
            EventCheckinToken(token = json.str("token"), expiresInSec = json.optInt("expires_in_sec"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

}
