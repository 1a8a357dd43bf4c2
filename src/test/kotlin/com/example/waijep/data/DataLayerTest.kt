package com.example.waijep.data

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = TestBackend()
    private val prefs = AuthPreferenceManager(app)
    private val api = ApiClient(prefs, app.cacheDir)

    @After fun tearDown() = backend.shutdown()

    private fun login(handle: String): JSONObject = runBlocking {
        backend.register(handle)
        api.post("/auth/login", JSONObject().put("email", "$handle@example.com").put("password", "secreto1"), false)
            .also { prefs.saveSession("$handle@example.com", handle, handle, it.getString("token"), it.getString("user_id")) }
    }

    @Test
    fun loginTokenIsCarriedUntilItIsRevoked() = runBlocking {
        login("ana")
        assertEquals("ana", api.get("/me").getString("handle"))
        api.post("/auth/logout")
        try {
            // If /me still succeeds, fail() throws an AssertionError, which is not an ApiException
            // and so is not caught below.
            api.get("/me"); fail()
        } catch (e: ApiException) {
            assertEquals(401, e.status)
        }
    }

    @Test
    fun anUploadedPartIsServedBackWithTheSameBytes() = runBlocking {
        login("ana")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        // The declared size 5 matches bytes.size, and the lambda builds a new stream from the
        // array each time it is called.
        val url = api.upload("/media", listOf(UploadPart("file", "a.png", "image/png", 5) { bytes.inputStream() }))
            .getString("url")
        // A plain OkHttpClient with no Authorization header fetches the returned URL.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertArrayEquals(bytes, it.body!!.bytes())
        }
    }

    @Test
    fun aMessageFromAnotherUserReachesTheSocket() {
        login("ana")
        val bob = backend.register("bob")
        val frames = LinkedBlockingQueue<String>()
        val connected = LinkedBlockingQueue<Boolean>()
        // The URL and token are given as lambdas, and frames and connection changes are pushed
        // into blocking queues that the test thread waits on.
        val socket = RealtimeSocket(api.wsClient, CoroutineScope(Dispatchers.IO), { api.wsUrl("/ws/chat") },
            { api.token() }, { frames.add(it) }, { connected.add(it) }, {})
        socket.start()
        // poll returns null after 10 s with no connection event, and null fails the comparison
        // with true.
        assertEquals(true, connected.poll(10, TimeUnit.SECONDS))
        val conv = backend.call("POST", "/conversations/direct", JSONObject().put("handle", "ana"), bob)
        backend.call("POST", "/conversations/${conv.getString("id")}/messages", JSONObject().put("content", "hola"), bob)
        // The sequence ends when a poll times out, so first throws NoSuchElementException if no
        // "message" frame arrives; frames of other types are skipped.
        val message = generateSequence { frames.poll(10, TimeUnit.SECONDS) }.map { JSONObject(it) }
            .first { it.getString("type") == "message" }
        assertEquals("hola", message.getJSONObject("message").getString("body"))
        socket.stop()
    }

    @Test
    fun notificationsGoToTheirChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationHelper(app).show(5, "Evento", "Mañana", "events")
        // single() requires that exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("events", posted.channelId)
    }
}
