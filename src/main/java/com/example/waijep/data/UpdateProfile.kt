package com.example.waijep.data

import com.example.waijep.model.UserProfile
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun WaijepRepository.runUpdateProfile(updated: UserProfile, client: ApiClient) {
    // avatar_url is sent only when it is a remote http(s) URL. On failure the profile is
    // reloaded and the original error is rethrown.
    val payload = JSONObject()
        .put("full_name", updated.fullName)
        .put("handle", updated.handle.removePrefix("@"))
        .put("bio", updated.bio)
    // Values not starting with "http" are left out of the payload.
    if (updated.avatarUrl.startsWith("http")) {
        payload.put("avatar_url", updated.avatarUrl)
    }
    try {
        client.put("/me", payload)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        try {
            loadProfile()
        } catch (ignored: Exception) {
            // The original failure is rethrown below.
        }
        throw e
    }
    // Reloading on success keeps local state matching what the server stored.
    loadProfile()
}
