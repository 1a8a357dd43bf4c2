package com.example.waijep.data

import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.NotificationScope
import com.example.waijep.model.NotificationTargetType
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import com.example.waijep.model.VerificationTier
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import kotlin.text.Charsets

class WaijepRepository(private val api: ApiClient? = null) {
    private var myUserId: String? = null

    private val _userProfile = MutableStateFlow(blankProfile())
    val userProfile: StateFlow<UserProfile> = _userProfile

    private suspend fun loadProfile() {
        // With no client the profile and myUserId keep their current values.
        val client = api ?: return
        val me = client.get("/me")
        myUserId = me.str("id")
        val cur = _userProfile.value
        _userProfile.value = cur.copy(
            fullName = me.str("full_name"),
            handle = "@${me.str("handle")}",
            email = me.str("email"),
            isVerified = me.optBoolean("is_verified"),
            verificationTier = VerificationTier.fromApi(me.str("verification_tier")),
            emailVerified = me.optBoolean("email_verified"),
            showOnlineStatus = me.optBoolean("show_online_status"),
            avatarUrl = me.str("avatar_url"),
            bio = me.str("bio"),
            followersCount = formatCount(me.optInt("followers_count")),
            followingCount = formatCount(me.optInt("following_count")),
            eventsCount = formatCount(me.optInt("events_count")),
            isPrivate = me.optBoolean("is_private"),
            isCreator = me.optBoolean("is_creator")
        )
    }

    private fun refreshProfileQuietly() { launchSafe(false) { loadProfile() } }

    /**
     * Counts are strings because loaded values pass through formatCount.
     */
    private fun blankProfile() = UserProfile(
        fullName = "", handle = "",
        isVerified = false,
        avatarUrl = "", bio = "",
        followersCount = "0", followingCount = "0", eventsCount = "0",
        highlights = emptyList(), posts = emptyList()
    )

    fun updateProfile(fullName: String, handle: String, bio: String, avatarUrl: String) {
        val current = _userProfile.value
        // A blank or whitespace-only handle keeps the current one; any other is trimmed and gets
        // one leading "@", e.g. " bob " becomes "@bob" while "@bob" stays unchanged.
        val newHandle = handle.trim().ifBlank { current.handle }.let {
            if (it.startsWith("@")) it else "@$it"
        }
        val updated = current.copy(
            fullName = fullName.ifBlank { current.fullName },
            handle = newHandle,
            bio = bio.ifBlank { current.bio },
            avatarUrl = avatarUrl.ifBlank { current.avatarUrl }
        )
        // Local state and the notification change before any request, and nothing here reverts
        // them if the request fails.
        _userProfile.value = updated
        addNotification(
            title = "Perfil Actualizado",
            body = "Tus cambios de identidad y biografía han sido sincronizados en la red Waijep.",
            scope = NotificationScope.SYSTEM,
            type = NotificationTargetType.PROFILE
        )
        // Without a client the edit stays local only.
        val client = api ?: return
        launchSafe {
            client.patch("/me", JSONObject().apply {
                // Blank fields are sent as JSON null rather than empty strings.
                put("full_name", updated.fullName.ifBlank { JSONObject.NULL })
                // The API stores the handle without "@" and loadProfile prepends it again, so
                // "@bob" is sent as "bob" and read back as "@bob".
                put("handle", updated.handle.removePrefix("@"))
                put("bio", updated.bio.ifBlank { null } ?: JSONObject.NULL)
                put("avatar_url", updated.avatarUrl ?: JSONObject.NULL)
            })
        }
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Lowercase hex with two digits per byte, so always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    class OpenedPost(val item: GridMediaItem?, val story: StoryGroup?)
    private class Receipt(val userId: String, val delivered: Long, val read: Long)
}
