package com.example

import androidx.test.core.app.ApplicationProvider
import com.example.stubs.BackendStandIn
import com.example.waijep.data.AuthPreferenceManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** A user of the stand-in server, made by the test through its REST API (as another device would). */
data class TestUser(val id: String, val handle: String, val email: String, val token: String)

/** Starts the backend stand-in and points the app's own server-endpoint setting at it. */
class TestBackend {
    val server: BackendStandIn = BackendStandIn.start()
    private val http = OkHttpClient()

    init {
        AuthPreferenceManager(ApplicationProvider.getApplicationContext()).setServerEndpoint(server.endpoint)
    }

    /** Calls the stand-in directly, as [user] or anonymously; returns the JSON answer. */
    fun call(method: String, path: String, body: JSONObject? = null, user: TestUser? = null): JSONObject {
        val req = Request.Builder().url(server.endpoint + "/api/v1" + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        if (user != null) req.header("Authorization", "Bearer ${user.token}")
        http.newCall(req.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            check(r.isSuccessful) { "$method $path -> ${r.code} $text" }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    fun register(handle: String, password: String = "secreto1"): TestUser {
        val email = "$handle@example.com"
        val r = call("POST", "/auth/register", JSONObject().put("email", email).put("password", password)
            .put("full_name", handle.replaceFirstChar { it.uppercase() }).put("handle", handle))
        return TestUser(r.getString("user_id"), handle, email, r.getString("token"))
    }

    /** Saves [user]'s session in the app, as a finished login would. */
    fun signIn(user: TestUser) = AuthPreferenceManager(ApplicationProvider.getApplicationContext())
        .saveSession(user.email, user.handle.replaceFirstChar { it.uppercase() }, user.handle, user.token, user.id)

    fun shutdown() = server.shutdown()
}
