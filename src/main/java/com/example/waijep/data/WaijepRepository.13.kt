package com.example.waijep.data

import android.content.Context
import com.example.waijep.model.AppUser
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.UserProfile
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class WaijepRepository(private val context: Context) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other launched work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val api: ApiClient? = ApiClient.create(context)
    private var chatSocket: RealtimeSocket? = null
    var myUserId: String? = null

    private val _groups = MutableStateFlow<List<ConversationItem>>(emptyList())
    private val _directs = MutableStateFlow<List<ConversationItem>>(emptyList())
    private val _userProfile = MutableStateFlow(UserProfile())
    /** True while the initial load of a signed-in session is running. */
    private val _isBootstrapping = MutableStateFlow(false)
    /** Whether the realtime chat socket is currently connected. */
    private val _isChatConnected = MutableStateFlow(false)
    // Id of the conversation being viewed; its messages are reloaded on resync.
    private var activeConversationId: String? = null
    internal suspend fun resync() {
        refreshConversations()
        activeConversationId?.let { loadMessages(it) }
        // Feed and stories run quietly, so their failures never stop a resync. Failures from
        // conversations or messages still propagate.
        quietly { loadFeed() }
        quietly { loadStories() }
    }

    /**
     * Creates a named group with the given members (a leading "@" is stripped).
     * Returns the new [ConversationItem], also prepended to the groups list,
     * or null if the API is unconfigured / the call failed.
     */
    suspend fun createGroup(name: String, memberHandles: List<String>): ConversationItem? {
        val client = api ?: return null
        return try {
            val members = JSONArray()
            memberHandles.forEach { h -> members.put(h.removePrefix("@")) }
            val body = JSONObject().put("name", name).put("members", members)
            val created = toConversationItem(client.post("/conversations/group", body), myUserId)
            _groups.update { listOf(created) + it }
            created
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            reportError(e)
            null
        }
    }

    /** Searches users by name or @handle. Empty when unconfigured or on error. */
    suspend fun searchUsers(query: String): List<AppUser> {
        val client = api ?: return emptyList()
        return try {
            // Form encoding, so "a b" becomes "a+b" and "@x" becomes "%40x".
            val encoded = URLEncoder.encode(query, "UTF-8")
            val obj = client.get("/users/search?q=$encoded")
            mapArray(obj, "users") { it.toAppUser() }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Sets the local following flag on the direct conversation with [handleWithAt]. */
    private fun markFollowing(handleWithAt: String, following: Boolean) {
        _directs.update { list ->
            list.map { if (it.handle == handleWithAt) it.copy(isFollowing = following) else it }
        }
    }

    /**
     * Follows or unfollows @handle. The local flip is immediate; if the call fails
     * the flag is reverted and the error surfaced. [handleWithAt] includes the "@".
     */
    fun setFollowing(handleWithAt: String, follow: Boolean) {
        // The flag flips before the client check, so with no configured API the local change stays
        // and is never reverted.
        markFollowing(handleWithAt, follow)
        val client = api ?: return
        val handle = handleWithAt.removePrefix("@")
        val path = "/users/$handle/follow"
        launchSafe {
            try {
                if (follow) client.post(path, JSONObject()) else client.delete(path)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // The flag is restored to its previous value, then the error is rethrown so it
                // still reaches launchSafe.
                markFollowing(handleWithAt, !follow)
                throw e
            }
        }
    }

    /** Updates the local profile's name and handle; blank values keep the current ones. */
    fun setLocalIdentity(fullName: String, handle: String) {
        val cur = _userProfile.value
        _userProfile.value = cur.copy(
            fullName = fullName.ifBlank { cur.fullName },
            handle = if (handle.isBlank()) cur.handle else if (handle.startsWith("@")) handle else "@$handle",
        )
    }

    /**
     * Opens the realtime chat link for the signed-in user, then loads every
     * server-backed collection.
     */
    fun startSession(userId: String) {
        val client = api ?: return
        // Set before any loading, because conversation mapping reads it.
        myUserId = userId
        _isBootstrapping.value = true
        // Realtime chat link, created once. On every (re)connect the REST side is
        // resynced so messages sent while disconnected still appear.
        if (chatSocket == null) {
            chatSocket = RealtimeSocket(
                client = client.wsClient,
                scope = scope,
                urlProvider = { client.wsUrl("/ws/chat") },
                tokenProvider = { client.token() },
                onMessage = { handleSocketText(it) },
                onConnectedChanged = { up ->
                    _isChatConnected.value = up
                    if (up) launchSafe(false) { resync() }
                },
                onClosed = { code ->
                    // A 401 close is surfaced as an auth error.
                    if (code == 401) reportError(ApiException(401, ""))
                },
            )
        }
        chatSocket?.start()
        launchSafe(false) {
            try {
                refreshAll()
            } finally {
                // Runs even if refreshAll throws or is cancelled, so the bootstrapping flag never
                // stays stuck at true.
                _isBootstrapping.value = false
            }
        }
    }
}
