package com.example.waijep.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/**
 * Cliente HTTP del backend. El endpoint y el token se leen de [prefs] en cada llamada, porque
 * el endpoint puede cambiar en la pantalla de login y el token se guarda después de construir
 * este cliente. Cada ruta va a `<endpoint>/api/v1<path>`.
 */
class ApiClient(private val prefs: AuthPreferenceManager, cacheDir: File? = null) {

    private val http: OkHttpClient = OkHttpClient.Builder()
        .apply { if (cacheDir != null) cache(Cache(File(cacheDir, "http"), 10L * 1024 * 1024)) }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Cliente del WebSocket: comparte conexiones con [http], sin límite de lectura y con ping. */
    val wsClient: OkHttpClient = http.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /** Token de la sesión guardada ("" sin sesión). */
    fun token(): String = prefs.getSavedToken()

    private fun url(path: String): String = prefs.getServerEndpoint() + "/api/v1" + path

    /** URL del socket: la misma que la REST con http → ws (https → wss). */
    fun wsUrl(path: String): String = url(path).replaceFirst(Regex("^http", RegexOption.IGNORE_CASE), "ws")

    suspend fun get(path: String): JSONObject = call("GET", path, null)

    suspend fun post(path: String, body: JSONObject? = null, auth: Boolean = true, token: String? = null): JSONObject =
        call("POST", path, json(body), auth, token)

    suspend fun put(path: String, body: JSONObject): JSONObject = call("PUT", path, json(body))

    suspend fun patch(path: String, body: JSONObject? = null): JSONObject = call("PATCH", path, json(body))

    suspend fun delete(path: String): JSONObject = call("DELETE", path, null)

    /** Subida multipart: una parte por [UploadPart]. */
    suspend fun upload(path: String, parts: List<UploadPart>): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        parts.forEach { part ->
            body.addFormDataPart(part.fieldName, part.filename, object : RequestBody() {
                override fun contentType(): MediaType = part.mime.toMediaType()
                override fun contentLength(): Long = part.length
                override fun writeTo(sink: BufferedSink) {
                    part.open().use { sink.writeAll(it.source()) }
                }
            })
        }
        return call("POST", path, body.build())
    }

    private fun json(body: JSONObject?): RequestBody =
        (body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    /**
     * Envía la petición con `Authorization: Bearer` ([token] explícito, o el guardado cuando
     * [auth]). Un código no 2xx lanza [ApiException] con el `error` o `message` del cuerpo.
     */
    private suspend fun call(
        method: String,
        path: String,
        body: RequestBody?,
        auth: Boolean = true,
        token: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url(path)).method(method, body)
        val bearer = token ?: if (auth) prefs.getSavedToken() else ""
        if (bearer.isNotBlank()) request.header("Authorization", "Bearer $bearer")
        http.newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!response.isSuccessful) {
                val message = json?.let { it.optString("error").ifBlank { it.optString("message") } }.orEmpty()
                throw ApiException(response.code, message)
            }
            json ?: JSONObject()
        }
    }
}
