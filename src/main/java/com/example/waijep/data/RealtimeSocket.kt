package com.example.waijep.data

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket del chat en tiempo real. Conecta con la URL y el token que dan los providers en cada
 * intento, entrega cada frame de texto a [onMessage] y se reconecta solo (espera de 1 s que se
 * duplica hasta 30 s) hasta [stop]. Un upgrade rechazado con 401 llega a [onClosed] como 401 y
 * no se reintenta.
 */
class RealtimeSocket(
    private val client: OkHttpClient,
    private val scope: CoroutineScope,
    private val urlProvider: () -> String,
    private val tokenProvider: () -> String,
    private val onMessage: (String) -> Unit,
    private val onConnectedChanged: (Boolean) -> Unit,
    private val onClosed: (Int) -> Unit,
) {
    @Volatile private var running = false
    private var job: Job? = null
    private var socket: WebSocket? = null

    fun start() {
        if (running) return
        running = true
        job = scope.launch {
            var backoffMs = 1000L
            while (running) {
                var opened = false
                val done = CompletableDeferred<Int>()
                val listener = object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        opened = true
                        backoffMs = 1000L
                        if (running) onConnectedChanged(true)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (running) this@RealtimeSocket.onMessage(text)
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        done.complete(code)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // Un upgrade rechazado trae la respuesta HTTP (401 con token inválido).
                        done.complete(response?.code ?: 1006)
                    }
                }
                // A malformed endpoint fails like a dropped connection and is retried.
                socket = runCatching {
                    val request = Request.Builder()
                        .url(urlProvider())
                        .header("Authorization", "Bearer ${tokenProvider()}")
                        .build()
                    client.newWebSocket(request, listener)
                }.getOrElse { done.complete(1006); null }
                val code = done.await()
                socket = null
                if (!running) break
                if (opened) onConnectedChanged(false)
                onClosed(code)
                if (code == 401) {
                    running = false
                    break
                }
                delay(backoffMs)
                backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
            }
        }
    }

    fun stop() {
        running = false
        job?.cancel()
        job = null
        socket?.cancel()
        socket = null
    }
}
