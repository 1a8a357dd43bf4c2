// Stand-in for the app's backend server (see stubs/README.md), built on OkHttp's MockWebServer.
// Tests and the app's start run it in the same JVM with BackendStandIn.start(); main() runs it
// alone on a given port. REST calls are served under <endpoint>/api/v1, the realtime socket at
// /ws/chat and uploaded files at /files/<name>.
package com.example.stubs

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

class BackendStandIn private constructor(port: Int) {
    private val store = StandInStore()
    private val server = MockWebServer()

    /** What the app's server-endpoint setting takes; the app adds /api/v1 itself. */
    val endpoint: String

    init {
        QUIET.level = Level.WARNING
        server.dispatcher = StandInDispatcher(store)
        server.start(InetAddress.getByName("127.0.0.1"), port)
        endpoint = "http://127.0.0.1:${server.port}"
    }

    /** The last password-reset code mailed to [email], or null once used or never asked for. */
    fun lastResetCode(email: String): String? = synchronized(store) { store.resetCodes[email.trim().lowercase()] }

    /** The last email-verification code mailed to [email], or null. */
    fun lastVerificationCode(email: String): String? =
        synchronized(store) { store.userByEmail(email)?.let { store.verifyCodes[it.id] } }

    /** Makes every check-in token issued so far expire now (for tests of the refusal of an expired ticket). */
    fun expireQrTokens() = synchronized(store) { store.qrTokens.replaceAll { _, t -> QrToken(t.eventId, t.userId, 0L) } }

    /** The handles that reported conversation [conversationId] (no route reads reports back). */
    fun reportsOf(conversationId: String): List<String> =
        synchronized(store) { store.reports.filter { it.second.toString() == conversationId }.map { store.users.getValue(it.first).handle } }

    /** Holds every REST answer until the returned handle is closed (to see what the app shows while it waits). */
    fun hold(): AutoCloseable {
        val release = CountDownLatch(1)
        val held = CountDownLatch(1)
        Thread { synchronized(store) { held.countDown(); release.await() } }.apply { isDaemon = true }.start()
        held.await()
        return AutoCloseable { release.countDown() }
    }

    fun shutdown() = server.shutdown()

    companion object {
        private val QUIET: Logger = Logger.getLogger(MockWebServer::class.java.name)

        /** Starts a stand-in on 127.0.0.1, on a free port unless [port] is given. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0) = BackendStandIn(port)
    }
}

/** Runs the stand-in alone: the one argument is the port (8080 when left out). */
fun main(args: Array<String>) {
    val standIn = BackendStandIn.start(args.firstOrNull()?.toInt() ?: 8080)
    println("[backend stand-in] escuchando en ${standIn.endpoint} (API ${standIn.endpoint}/api/v1, socket ${standIn.endpoint}/ws/chat)")
    CountDownLatch(1).await()
}

private val NAME = Regex("""(?:^|;)\s*name="([^"]*)"""")
private val FILENAME = Regex("""filename="([^"]*)"""")

internal class StandInDispatcher(private val store: StandInStore) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, JSONObject().put("error", "Petición no válida"))
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        val method = request.method ?: "GET"
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
            ?: url.queryParameter("token")
        return try {
            when {
                method == "GET" && seg.size == 2 && seg[0] == "files" -> file(seg[1])
                seg == listOf("ws", "chat") || seg == listOf("api", "v1", "ws", "chat") -> socket(token)
                seg.size > 2 && seg[0] == "api" && seg[1] == "v1" -> {
                    val mime = request.getHeader("Content-Type").orEmpty()
                    val parts = if (mime.startsWith("multipart/")) parts(request, mime) else emptyList()
                    val bytes = request.body.readByteArray()
                    val raw = if (parts.isEmpty() && bytes.isNotEmpty() && Regex("^(audio|video|image|application/octet)").containsMatchIn(mime))
                        listOf(Part("file", "", mime.substringBefore(';'), bytes)) else parts
                    val text = String(bytes, Charsets.UTF_8).trim()
                    val body = if (raw.isEmpty() && text.startsWith("{")) JSONObject(text) else JSONObject()
                    val base = "http://" + (request.getHeader("Host") ?: "127.0.0.1")
                    val call = Call(method, seg.drop(2), url::queryParameter, body, raw, token, base)
                    reply(200, synchronized(store) { store.route(call) })
                }
                else -> throw Http(404, "Ruta desconocida")
            }
        } catch (e: Http) {
            reply(e.code, JSONObject().put("error", e.message))
        } catch (e: JSONException) {
            reply(400, JSONObject().put("error", "JSON no válido: ${e.message}"))
        } catch (e: IOException) {
            reply(400, JSONObject().put("error", "Petición no válida: ${e.message}"))
        } catch (e: Exception) {
            e.printStackTrace()
            reply(500, JSONObject().put("error", e.toString()))
        }.also {
            if ((it.status.split(' ').getOrNull(1)?.toIntOrNull() ?: 0) >= 400) println("[backend stand-in] $method ${url.encodedPath} -> ${it.status}")
        }
    }

    private fun reply(code: Int, json: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    private fun file(name: String): MockResponse {
        val f = synchronized(store) { store.files[name] } ?: throw Http(404, "Archivo no encontrado")
        return MockResponse().setHeader("Content-Type", f.mime).setBody(Buffer().write(f.bytes))
    }

    private fun parts(request: RecordedRequest, mime: String): List<Part> {
        val boundary = mime.toMediaTypeOrNull()?.parameter("boundary") ?: throw Http(400, "Falta el boundary del multipart")
        val out = mutableListOf<Part>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                out += Part(
                    NAME.find(disposition)?.groupValues?.get(1).orEmpty(),
                    FILENAME.find(disposition)?.groupValues?.get(1).orEmpty(),
                    part.headers["Content-Type"].orEmpty(),
                    part.body.readByteArray(),
                )
            }
        }
        return out
    }

    /** Upgrades to the realtime socket for a known token; anything else gets HTTP 401. */
    private fun socket(token: String?): MockResponse {
        val user = synchronized(store) { store.auth(token) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(store) { store.connect(user, webSocket) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(store) { store.disconnect(user, webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                synchronized(store) { store.disconnect(user, webSocket) }
        })
    }
}
