/*
 * Tells the server to drop the push token, if there is one, and then to end the session, ignoring
 * every failure except cancellation.
 */
package com.example.waijep.ui

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun WaijepViewModel.unregisterAndLogout(pushToken: String, token: String) {
    try {
        if (pushToken.isNotBlank()) {
            // If this call throws, the logout request below is skipped too.
            api.post("/me/devices/unregister", JSONObject().put("token", pushToken), token = token)
        }
        api.post("/auth/logout", token = token)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Los fallos de red se ignoran.
    }
}
