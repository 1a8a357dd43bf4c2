package com.example.waijep.ui

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.waijep.data.AuthPreferenceManager
import com.example.waijep.model.FeedStreamItem
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WaijepViewModelTest {
    private val backend = TestBackend()
    private val prefs = AuthPreferenceManager(ApplicationProvider.getApplicationContext())
    /**
     * Every view model made by a test is kept here, so tearDown can stop its session.
     */
    private val vms = mutableListOf<WaijepViewModel>()

    @After fun tearDown() {
        vms.forEach { it.repository.stopSession() }
        backend.shutdown()
    }

    private fun newVm() = WaijepViewModel(ApplicationProvider.getApplicationContext()).also { vms += it }

    /**
     * Each pass idles the main looper so that tasks queued on it run while this thread waits; the
     * loop fails after 10 s.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs authenticate and returns the error it reported (null = success). */
    private fun WaijepViewModel.auth(register: Boolean, email: String, password: String): String? {
        // Result wraps the callback's nullable error, so that a successful null can be told apart
        // from no callback yet.
        var result: Result<String?>? = null
        // The full name and handle are fixed; the callback receives an error message, or null on
        // success.
        authenticate(register, email, password, "Ana Díaz", "ana") { result = Result.success(it) }
        until { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun registerSignsInAndSavesTheSession() {
        val vm = newVm()
        assertNull(vm.auth(true, "ana@example.com", "secreto1"))
        assertTrue(vm.isLoggedIn.value)
        assertTrue(prefs.isLoggedIn())
        // The saved name comes from the full name passed to authenticate.
        assertEquals("Ana Díaz", prefs.getSavedName())
        // The profile's handle, with its "@", appears only after bootstrap, so it is waited for.
        until { vm.userProfile.value.handle == "@ana" }
    }

    @Test
    fun loginWithTheWrongPasswordReportsTheServerMessageThenTheRightOneSignsIn() {
        backend.register("ana")
        val vm = newVm()
        // The server's own message is passed through as the error.
        assertEquals("Correo o contraseña incorrectos", vm.auth(false, "ana@example.com", "otra-clave"))
        assertFalse(vm.isLoggedIn.value)
        assertNull(vm.auth(false, "ana@example.com", "secreto1"))
        assertTrue(vm.isLoggedIn.value)
    }

    @Test
    fun aNewViewModelRestoresTheSavedSessionAndBootstraps() {
        val ana = backend.register("ana")
        backend.call("POST", "/posts", JSONObject().put("media_url", "http://x/1.jpg").put("caption", "hola"), ana)
        backend.signIn(ana)
        val vm = newVm()
        // The session saved by backend.signIn is picked up at construction, so isLoggedIn is
        // already true with no call made.
        assertTrue(vm.isLoggedIn.value)
        // Waits both for bootstrap to end and for the one seeded post to reach the board.
        until { !vm.isBootstrapping.value && vm.userProfile.value.boardItems.size == 1 }
        assertEquals("@ana", vm.userProfile.value.handle)
        assertEquals(1, vm.feedStream.value.size)
    }

    @Test
    fun logoutEndsTheSessionAndForgetsTheAccount() {
        backend.signIn(backend.register("ana"))
        val vm = newVm()
        vm.logout()
        assertFalse(vm.isLoggedIn.value)
        assertFalse(prefs.isLoggedIn())
        // Unlike clearSession in AuthPreferenceManagerTest, which keeps the saved account, logout
        // leaves the accounts list empty.
        assertTrue(prefs.getSavedAccounts().isEmpty())
    }

    @Test
    fun forgotPasswordResetsItWithTheMailedCode() = runBlocking {
        backend.register("ana")
        val vm = newVm()
        assertNull(vm.requestPasswordReset("ana@example.com"))
        // A wrong code yields no token, and the error is returned in the pair's second element.
        assertEquals("Código incorrecto", vm.confirmPasswordReset("ana@example.com", "000000x").second)
        val (token, error) = vm.confirmPasswordReset("ana@example.com", backend.server.lastResetCode("ana@example.com")!!)
        assertNull(error)
        assertNull(vm.finishPasswordReset("ana@example.com", token!!, "nueva123"))
        // Logging in with the new password proves that the reset reached the server.
        assertNull(vm.auth(false, "ana@example.com", "nueva123"))
    }

    @Test
    fun publishingAnImageUploadsItAndPutsThePostFirstInFeedAndBoard() {
        val ana = backend.register("ana")
        backend.signIn(ana)
        val vm = newVm()
        until { !vm.isBootstrapping.value }
        val file = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "foto.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        var done: Result<String?>? = null
        vm.publish(Uri.fromFile(file), "POST", " mi foto ", false) { done = Result.success(it) }
        until { done != null }
        assertNull(done!!.getOrThrow())
        val post = (vm.feedStream.value.first() as FeedStreamItem.Post).post
        // The caption is stored with its surrounding spaces trimmed.
        assertEquals("mi foto", post.caption)
        assertEquals(post.id, vm.userProfile.value.boardItems.first().id)
        val media = backend.call("GET", "/me/posts", user = ana).getJSONArray("posts").getJSONObject(0).getString("media_url")
        assertTrue(media.startsWith(backend.server.endpoint + "/files/"))
    }

    @Test
    fun anRsvpIntentConfirmsTheInvitation() {
        val ana = backend.register("ana")
        val bob = backend.register("bob")
        backend.call("POST", "/events", JSONObject().put("title", "Cena").put("is_private", true)
            .put("invitees", JSONArray().put("@ana")), bob)
        backend.signIn(ana)
        val vm = newVm()
        // Waits until bob's invitation has loaded with the INVITED role.
        until { vm.confirmedEvents.value.firstOrNull()?.role == "INVITED" }
        vm.submitEvent(AppIntent.RsvpEvent(vm.confirmedEvents.value.first()))
        until { vm.confirmedEvents.value.first().role == "GOING" }
    }

    @Test
    fun blockingADirectContactLeavesTheChatAndTheServerRefusesHerMessages() {
        val ana = backend.register("ana")
        val bea = backend.register("bea")
        val conv = backend.call("POST", "/conversations/direct", JSONObject().put("handle", "ana"), bea).getString("id")
        backend.signIn(ana)
        val vm = newVm()
        until { vm.directs.value.any { it.id == conv } }
        vm.openConversation(vm.directs.value.single())
        vm.blockContact(vm.directs.value.single())
        // Blocking the contact of the open chat also clears activeConversation.
        assertNull(vm.activeConversation.value)
        // Bea's sends are retried until the server refuses one, which shows the block reached the
        // server.
        until { runCatching { backend.call("POST", "/conversations/$conv/messages", JSONObject().put("content", "¿hola?"), bea) }.isFailure }
    }
}
