package com.example.waijep.data

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Registro del token FCM de este dispositivo en el servidor. Sin Firebase configurado, pedir el
 * token falla en silencio y nunca detiene el login ni el arranque.
 */
object PushTokens {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Pide el token actual a Firebase y lo envía con [send]. */
    fun register(prefs: AuthPreferenceManager, api: ApiClient) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> if (!token.isNullOrBlank()) send(prefs, api, token) }
        } catch (e: Exception) {
            // Sin app de Firebase en este proceso: no hay push.
        }
    }

    /** Guarda [token] y lo registra para la sesión actual; sin sesión sólo se guarda. */
    fun send(prefs: AuthPreferenceManager, api: ApiClient, token: String) {
        prefs.setPushToken(token)
        if (prefs.getSavedToken().isBlank()) return
        scope.launch {
            runCatching { api.post("/auth/push/register", JSONObject().put("token", token)) }
        }
    }
}
