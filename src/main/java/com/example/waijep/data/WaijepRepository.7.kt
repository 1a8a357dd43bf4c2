package com.example.waijep.data

import com.example.waijep.model.AppUser
import com.example.waijep.model.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class WaijepRepository(
    private val api: ApiClient?,
) {
    private val _userProfile = MutableStateFlow(UserProfile())

    /**
     * Verifica que el email del usuario es real enviándole un código.
     * Devuelve null si fue bien o un mensaje de error.
     */
    suspend fun sendVerifyEmailCode(): String? {
        // A missing client returns a message instead of throwing.
        val client = api ?: return "Sin conexión"
        return try {
            val res = client.post("/me/verify-email/send") as JSONObject
            // If the server reports the email as already verified, the profile is reloaded and the
            // call still counts as success.
            if (res.optBoolean("already_verified")) loadProfile()
            null
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine propagates instead of being turned into an
            // error message.
            throw e
        } catch (e: Exception) {
            e.userMessage()
        }
    }

    /** Confirma el código de verificación. Marca el email como verificado si fue correcto. */
    suspend fun confirmVerifyEmailCode(code: String): String? {
        val client = api ?: return "Sin conexión"
        return try {
            client.post("/me/verify-email/confirm", JSONObject().put("code", code))
            // The local flag is set only after the post returns without throwing.
            _userProfile.update { it.copy(emailVerified = true) }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.userMessage()
        }
    }

    // ── Follow requests ───────────────────────────────────────────────────

    /** Lista de solicitudes de seguimiento pendientes que he recibido. */
    suspend fun loadFollowRequests(): List<AppUser> {
        val client = api ?: return emptyList()
        return try {
            val response = client.get("/me/follow-requests") as JSONObject
            response.mapArray("users") { it.toAppUser() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure yields an empty list, the same result as having no requests.
            emptyList()
        }
    }

    /** Acepta o rechaza una solicitud. Devuelve true si la operación tuvo éxito. */
    suspend fun respondFollowRequest(handleWithAt: String, accept: Boolean): Boolean {
        val client = api ?: return false
        // Only one leading "@" is stripped, so "@ana" becomes "ana" in the path.
        val handle = handleWithAt.removePrefix("@")
        return try {
            // Accepting posts to the request, while rejecting deletes it.
            if (accept) client.post("/me/follow-requests/$handle/accept")
            else client.delete("/me/follow-requests/$handle")
            // Si aceptamos, refrescamos el perfil.
            if (accept) refreshProfileQuietly()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            false
        }
    }

    /** Lista de amigos. */
    suspend fun loadFriends(): List<AppUser> {
        val client = api ?: return emptyList()
        return try {
            val response = client.get("/me/friends") as JSONObject
            response.mapArray("users") { it.toAppUser() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            emptyList()
        }
    }

}
