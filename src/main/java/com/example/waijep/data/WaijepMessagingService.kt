package com.example.waijep.data

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Servicio FCM. Envía cada token nuevo mediante [PushTokens].
 */
class WaijepMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Built per token from applicationContext; this service keeps no client between calls.
        val prefs = AuthPreferenceManager(applicationContext)
        PushTokens.send(prefs, ApiClient(prefs), token)
    }
}
