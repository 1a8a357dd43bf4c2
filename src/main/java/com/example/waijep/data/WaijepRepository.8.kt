package com.example.waijep.data

import android.content.Context
import com.example.waijep.model.AppUser
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.CreateEventDraft
import com.example.waijep.model.EventDetail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class WaijepRepository private constructor(private val context: Context) {

    // Null when no API client is available; assigned during initialization.
    private val api: ApiClient?

    // ── Events ────────────────────────────────────────────────────────────────

    private val _confirmedEvents = MutableStateFlow<List<ConfirmedEvent>>(emptyList())
    val confirmedEvents: StateFlow<List<ConfirmedEvent>> = _confirmedEvents.asStateFlow()

    suspend fun loadGroupMembers(conversationId: String): List<AppUser> {
        val api = this.api ?: return emptyList()
        // Cancellation is rethrown so the calling coroutine still stops; any other failure is
        // reported and returns an empty list, the same result as a group with no members.
        return try {
            val res = api.get("/conversations/$conversationId/members")
            res.mapArray("users") { it.toAppUser() }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { reportError(e); emptyList() }
    }

    suspend fun addGroupMembers(conversationId: String, handles: List<String>): Boolean {
        val api = this.api ?: return false
        return try {
            // Strips one leading "@", so "@ana" and "ana" send the same handle, while "@@ana"
            // sends "@ana".
            val arr = JSONArray().apply { handles.forEach { put(it.removePrefix("@")) } }
            api.post("/conversations/$conversationId/members", JSONObject().put("handles", arr))
            // A failure in this refresh also makes the call return false.
            refreshConversations()
            true
        } catch (e: CancellationException) { throw e } catch (e: Exception) { reportError(e); false }
    }

    /**
     * Unlike the other calls, failures here are not caught and reach the caller.
     */
    suspend fun setAvatarUrl(url: String) {
        val api = this.api ?: return
        api.put("/me", JSONObject().put("avatar_url", url))
        loadProfile()
    }

    /**
     * Load events and publish them to [confirmedEvents].
     * Optionally pass device coordinates, sent as query parameters.
     */
    suspend fun loadEvents(lat: Double? = null, lng: Double? = null) {
        val api = this.api ?: return
        // Coordinates are sent only when both are given, e.g. lat=1.5, lng=2.0 gives
        // "?lat=1.5&lng=2.0".
        val qs = if (lat != null && lng != null) "?lat=$lat&lng=$lng" else ""
        val res = api.get("/events$qs")
        // Replaces the whole list. With no API client, the previous list is kept.
        _confirmedEvents.value = res.mapArray("events") { it.toConfirmedEvent() }
    }

    /**
     * Create a new event.
     */
    fun createEvent(draft: CreateEventDraft) {
        val api = this.api ?: return
        // Returns before the request finishes, so callers get no result or error from it.
        launchSafe { sendEventDraft(draft, api) }
    }

    /**
     * Fetch event details.
     * Returns null if there is no API client or the request fails.
     */
    suspend fun loadEventDetail(id: String): EventDetail? {
        val api = this.api ?: return null
        return try {
            api.get("/events/$id").toEventDetail()
        } catch (e: CancellationException) { throw e } catch (e: Exception) { reportError(e); null }
    }

}
