/*
 * Registers or logs in against the API, saves the returned session, starts the repository session
 * and push registration, then calls onResult with null on success or a user-facing message on
 * failure.
 */
package com.example.waijep.ui

import com.example.waijep.data.PushTokens
import com.example.waijep.data.str
import com.example.waijep.data.userMessage
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun WaijepViewModel.authenticateUser(
    email: String,
    password: String,
    isRegister: Boolean,
    fullName: String,
    handle: String,
    onResult: (String?) -> Unit,
) {
    try {
        val body = JSONObject().put("email", email).put("password", password)
        // The handle is sent without its leading @, and the stored handle gets one prepended, so
        // "@x" and "x" both end up as "@x".
        if (isRegister) body.put("full_name", fullName).put("handle", handle.removePrefix("@"))
        val path = if (isRegister) "/auth/register" else "/auth/login"
        val response = api.post(path, body, auth = false)
        val user = response.getJSONObject("user")
        val userId = user.str("id")
        val displayName = user.str("full_name")
        val userHandle = "@" + user.str("handle")
        authPrefs.saveSession(email, displayName, userHandle, response.str("token"), userId, user.str("avatar_url"))
        repository.setLocalIdentity(displayName, userHandle)
        repository.startSession(userId)
        PushTokens.register(authPrefs, api)
        // The logged-in flag is set only after the session is saved and started.
        _isLoggedIn.value = true
        onResult(null)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onResult(error.userMessage())
    }
}
