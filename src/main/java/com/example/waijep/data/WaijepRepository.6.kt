package com.example.waijep.data

import com.example.waijep.model.AppUser
import com.example.waijep.model.CreatorStatus
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import com.example.waijep.model.ViewedProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class WaijepRepository(
    private val api: ApiClient?,
) {
    private val _userProfile = MutableStateFlow(UserProfile())

    private val _stories = MutableStateFlow<List<StoryGroup>>(emptyList())

    private val _viewedProfile = MutableStateFlow<ViewedProfile?>(null)
    val viewedProfile: StateFlow<ViewedProfile?> = _viewedProfile

    fun markStoryViewed(storyId: String) {
        // Optimista: marca vista localmente al instante.
        _stories.update { groups ->
            groups.map { group ->
                group.copy(items = group.items.map { s ->
                    if (s.id == storyId) s.copy(viewed = true) else s
                })
            }
        }
        // With no client the story still counts as viewed locally. Only the server call is
        // skipped.
        val client = api ?: return
        launchSafe(false) { client.post("/stories/$storyId/view", JSONObject()) }
    }

    // ── Perfil de OTRO usuario: seguir/dejar de seguir ──────────

    fun openUserProfile(handleWithAt: String) {
        val client = api ?: return
        // Accepts both "@ana" and "ana". The stored handle always carries one leading "@".
        val handle = handleWithAt.removePrefix("@")
        // A placeholder with loading = true shows the handle at once. The server values replace it
        // when the fetch finishes.
        _viewedProfile.value = ViewedProfile(handle = "@$handle", nick = handle, followStatus = "NONE", loading = true)
        launchSafe {
            val u = client.get("/users/$handle")
            _viewedProfile.value = ViewedProfile(
                id = u.str("id"), handle = "@${u.str("handle")}", nick = u.str("nick"),
                bio = u.str("bio"), isCreator = u.bool("creator"), isOnline = u.bool("is_online"),
                followers = u.int("followers"), following = u.int("following"), totalLikes = u.int("total_likes"),
                followStatus = u.str("follow_status").ifBlank { "NONE" }, isMe = u.bool("is_me"),
                loading = false,
            )
        }
    }

    fun closeUserProfile() { _viewedProfile.value = null }

    fun toggleFollowViewed() {
        val client = api ?: return
        val v = _viewedProfile.value ?: return
        val handle = v.handle.removePrefix("@")
        launchSafe {
            // Any status other than "NONE", including whatever the follow call returned, is undone
            // with a delete, so the same button also withdraws a pending request.
            if (v.followStatus == "NONE") {
                val r = client.post("/users/$handle/follow", JSONObject())
                _viewedProfile.update { it?.copy(followStatus = r.str("status")) }
            } else {
                client.delete("/users/$handle/follow")
                _viewedProfile.update { it?.copy(followStatus = "NONE") }
            }
        }
    }

    suspend fun loadFollowList(handleWithAt: String, followers: Boolean): Pair<List<AppUser>, String?> {
        val client = api ?: return Pair(emptyList(), null)
        val handle = handleWithAt.removePrefix("@")
        // Cancellation is rethrown so a cancelled coroutine stops instead of being turned into an
        // error message. Other failures become an empty list plus a message.
        return try {
            val r = client.get("/users/$handle/${if (followers) "followers" else "following"}")
            Pair(r.mapArray("users") { it.toAppUser() }, null)
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { Pair(emptyList(), e.userMessage()) }
    }

    suspend fun updateSettings(isPrivate: Boolean? = null, isCreator: Boolean? = null): String? {
        val client = api ?: return null
        return try {
            // Only non-null arguments are put in the body, so updateSettings(isPrivate = true)
            // sends just "is_private".
            client.put("/me/settings", JSONObject().apply {
                if (isPrivate != null) put("is_private", isPrivate)
                if (isCreator != null) put("is_creator", isCreator)
            })
            // The profile is reloaded so local state matches the server after the change.
            loadProfile()
            null
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { e.userMessage() }
    }

    // ── Panel de creador ──────────────────────────────────

    suspend fun loadCreatorStatus(): CreatorStatus? {
        val client = api ?: return null
        return try {
            val r = client.get("/me/creator")
            r.toCreatorStatus()
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { null }
    }

    // ── Ajustes de usuario: contraseña + visibilidad de conexión.

    suspend fun setOnlineVisibility(show: Boolean): String? {
        // A missing client is reported as an error here, while updateSettings treats it as success
        // by returning null.
        val client = api ?: return "Sin conexión"
        return try {
            client.put("/me/online-visibility", JSONObject().put("show_online_status", show))
            // The local flag changes only after the server call succeeds.
            _userProfile.update { it.copy(showOnlineStatus = show) }
            null
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { e.userMessage() }
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): String? {
        val client = api ?: return "Sin conexión"
        return try {
            client.put("/me/password", JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword))
            null
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { e.userMessage() }
    }

}

// ── Mapeos JSON → modelos ──────────────────────────────────────────────────────────────────────

private fun JSONObject.str(k: String) = if (isNull(k)) "" else optString(k, "")
