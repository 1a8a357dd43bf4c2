/*
 * Drives MainActivity under Robolectric against a TestBackend made for each test instance.
 * MainActivityTest starts without a session and covers registering, a failed then successful
 * sign-in, the server endpoint field, password reset and the permissions prompt.
 * MainActivitySignedInTest seeds a signed-in account and a second account that has opened a direct
 * chat and written in it. It also takes a hold on the server, which feed() releases. Each test
 * taps and types into nodes found by test tag, then polls with rule.await until an expected tag or
 * text appears.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.waijep.data.AuthPreferenceManager
import com.example.waijep.ui.WaijepViewModel
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * This is a getter, so every read builds a fresh AuthPreferenceManager over the current test's
 * Application instead of one kept from an earlier test.
 */
private val prefs get() = AuthPreferenceManager(ApplicationProvider.getApplicationContext())

/** Robolectric makes a new Application for each test, but the ViewModel factory singleton keeps the first one. */
private fun forgetOldApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .run { isAccessible = true; set(null, null) }

/** MainActivity from a cold start without a session: the login screen and what starts there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MainActivityTest {
    /**
     * Init blocks and property initializers run in declaration order, so the cached factory is
     * cleared before the rule below is built and launches the activity.
     */
    init { forgetOldApplication() }
    /**
     * JUnit creates a new instance for each test, so every test gets its own backend, which
     * tearDown shuts down.
     */
    private val backend = TestBackend()
    @OptIn(ExperimentalTestApi::class) // effects on the main looper, as on a device
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * ViewModelProvider on the activity returns the ViewModel the activity already uses, so its
     * own session is the one stopped. The activity is closed next, and the backend is shut down
     * last.
     */
    @After fun tearDown() {
        ViewModelProvider(rule.activity)[WaijepViewModel::class.java].repository.stopSession()
        rule.activityRule.scenario.close()
        backend.shutdown()
    }

    /**
     * Clearing first makes typing replace the field's text, which matters for prefilled fields
     * such as the server endpoint.
     */
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).run { performTextClearance(); performTextInput(text) }
    private fun click(tag: String) = rule.onNodeWithTag(tag).performClick()

    /**
     * Nothing here waits for the result; each caller awaits the outcome it expects.
     */
    private fun signIn(email: String, password: String) {
        type("auth_email_field", email)
        type("auth_password_field", password)
        click("auth_submit_btn")
    }

    /**
     * The feed counts as reached once its lazy column's tag appears in the semantics tree.
     */
    private fun onFeed() = rule.await { rule.shown("feed_screen_lazy_column") }

    @Test
    fun aColdStartShowsTheLoginScreenWithTheSavedEndpoint() {
        rule.onNodeWithText("Inicia sesión").assertIsDisplayed()
        // The test expects the login screen to already show the backend's endpoint as the saved
        // setting.
        rule.onNodeWithText(backend.server.endpoint).assertIsDisplayed()
    }

    @Test
    fun registeringANewAccountLandsOnTheFeed() {
        // This switches the form to registration, which brings up the name and handle fields typed
        // into next.
        click("auth_toggle_mode_btn")
        type("auth_name_field", "Ana Díaz")
        type("auth_handle_field", "ana")
        signIn("ana@example.com", "secreto12")
        onFeed()
        // A successful registration is expected to store the chosen handle in preferences.
        assertEquals("ana", prefs.getSavedHandle())
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndTheRightOneSignsIn() {
        // The test expects "secreto1" to be this registered account's password.
        backend.register("ana")
        signIn("ana@example.com", "otra-clave")
        // Sign-in finishes asynchronously, so the test waits for the error tag before checking its
        // text.
        rule.await { rule.shown("auth_error") }
        rule.onNodeWithText("Correo o contraseña incorrectos").assertIsDisplayed()
        signIn("ana@example.com", "secreto1")
        onFeed()
    }

    @Test
    fun theServerEndpointSetOnTheLoginScreenIsTheOneSignInUses() {
        backend.register("ana")
        // The endpoint is saved to preferences right away, and sign-in against an address with no
        // backend is expected to fail with the error shown.
        type("auth_server_field", "http://127.0.0.1:9")
        click("auth_server_save_btn")
        assertEquals("http://127.0.0.1:9", prefs.getServerEndpoint())
        signIn("ana@example.com", "secreto1")
        rule.await { rule.shown("auth_error") }
        // The test expects a saved endpoint with a trailing API path and slash to still reach the
        // backend.
        type("auth_server_field", backend.server.endpoint + "/api/v1/")
        click("auth_server_save_btn")
        signIn("ana@example.com", "secreto1")
        onFeed()
    }

    @Test
    fun aForgottenPasswordIsResetWithTheMailedCodeAndTheNewOneSignsIn() {
        backend.register("ana")
        click("auth_forgot_password_btn")
        type("forgot_password_email_field", "ana@example.com")
        click("forgot_password_send_code_btn")
        rule.await { rule.shown("forgot_password_code_field") }
        // This uses the reset code the server recorded for that email; the !! fails the test if no
        // code was sent.
        type("forgot_password_code_field", backend.server.lastResetCode("ana@example.com")!!)
        click("forgot_password_verify_code_btn")
        rule.await { rule.shown("forgot_password_new_password_field") }
        type("forgot_password_new_password_field", "nueva-clave1")
        type("forgot_password_confirm_password_field", "nueva-clave1")
        click("forgot_password_save_btn")
        rule.await { rule.shown("forgot_password_done_btn") }
        click("forgot_password_done_btn")
        signIn("ana@example.com", "nueva-clave1")
        onFeed()
    }

    @Test
    fun thePermissionsOnboardingShowsOnceAfterSignIn() {
        backend.register("ana")
        signIn("ana@example.com", "secreto1")
        // The onboarding is found by its title text. Pressing "Ahora no" must both close it and
        // record in preferences that the prompt was answered.
        rule.await { rule.onAllNodesWithText("Permisos").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ahora no").performClick()
        rule.await { rule.onAllNodesWithText("Permisos").fetchSemanticsNodes().isEmpty() }
        assertTrue(prefs.isPermissionPromptDone())
    }
}

/** MainActivity started again with a saved session (permissions already answered); bea wrote to ana first. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MainActivitySignedInTest {
    private val backend = TestBackend()
    /**
     * This runs before the later properties and the rule, so the saved session and the permission
     * flag exist before the activity starts. The activity therefore opens signed in and skips the
     * onboarding.
     */
    init { backend.signIn(backend.register("ana")); prefs.setPermissionPromptDone(); forgetOldApplication() }
    private val bea = backend.register("bea")
    /**
     * bea opens a direct chat with ana and writes one message in it. The chat id is used in row
     * tags and in the push extras below.
     */
    private val conv = backend.call("POST", "/conversations/direct", JSONObject().put("handle", "ana"), bea).getString("id")
        .also { backend.call("POST", "/conversations/$it/messages", JSONObject().put("content", "¿vienes?"), bea) }
    /**
     * The hold is taken before the rule launches the activity, so the splash can be asserted
     * before feed() releases it.
     */
    private val held = backend.server.hold()
    @OptIn(ExperimentalTestApi::class) // effects on the main looper, as on a device
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @After fun tearDown() {
        // Closing again here covers tests that never call feed().
        held.close()
        ViewModelProvider(rule.activity)[WaijepViewModel::class.java].repository.stopSession()
        rule.activityRule.scenario.close()
        backend.shutdown()
    }

    private fun feed() { held.close(); rule.await { rule.shown("feed_screen_lazy_column") } }
    private fun openChat() {
        feed()
        rule.onNodeWithTag("nav_tab_directs").performClick()
        rule.await { rule.shown("conversation_row_$conv") }
        rule.onNodeWithTag("conversation_row_$conv").performClick()
    }
    /**
     * The back dispatcher runs on the UI thread so it acts like a real back press.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * The intent goes through onNewIntent, as a tapped link or notification reaches an activity
     * that is already running.
     */
    private fun tap(intent: Intent) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
    }

    @Test
    fun aRestartWithASavedSessionShowsTheSplashThenTheFeed() {
        rule.onNodeWithContentDescription("Waijep").assertIsDisplayed()
        feed()
        // Once the feed shows, no node with the splash's content description remains.
        assertTrue(rule.onAllNodesWithContentDescription("Waijep").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theBottomBarSwitchesBetweenTheFiveTabs() {
        feed()
        // Each tab is checked by the tag of the screen it opens, ending on the feed so the loop
        // also covers returning to it.
        for ((tab, screen) in listOf("events" to "events_screen", "wips" to "wips_empty", "directs" to "messaging_list",
                "profile" to "profile_screen_lazy_column", "feed" to "feed_screen_lazy_column")) {
            rule.onNodeWithTag("nav_tab_$tab").performClick()
            rule.await { rule.shown(screen) }
        }
    }

    @Test
    fun backClosesTheTopLayerFirst() {
        openChat()
        rule.await { rule.shown("chat_messages") }
        back()
        // The first back press closes only the chat and leaves the list; the second returns to the
        // feed.
        rule.await { !rule.shown("chat_messages") && rule.shown("messaging_list") }
        back()
        rule.await { rule.shown("feed_screen_lazy_column") }
    }

    @Test
    fun aDirectChatsHeaderOpensHerContactSheetWhereSheIsFollowedReportedAndBlocked() {
        openChat()
        rule.await { rule.shown("chat_header") }
        rule.onNodeWithTag("chat_header").performClick()
        rule.await { rule.shown("contact_follow_button") }
        rule.onNodeWithTag("contact_follow_button").performClick()
        // The follow is checked on the server, through the follower count bea sees for herself.
        rule.await { backend.call("GET", "/users/bea", null, bea).getInt("followers_count") == 1 }
        rule.onNodeWithTag("report_button").performClick()
        rule.await { backend.server.reportsOf(conv) == listOf("ana") }
        rule.onNodeWithText("Bloquear a Bea").performClick()
        rule.await { rule.shown("messaging_list") }
        // After the block, a message sent by bea must be refused; runCatching turns that throw
        // into isFailure.
        rule.await { runCatching { backend.call("POST", "/conversations/$conv/messages", JSONObject().put("content", "¿hola?"), bea) }.isFailure }
    }

    /** Robolectric's dialog windows never settle with a text field inside at widths over 320dp (its issue 8460). */
    @Test @Config(qualifiers = "w320dp-h1600dp")
    fun peopleSearchOpensBeasProfileWhereSheIsFollowed() {
        feed()
        rule.onNodeWithTag("top_bar_search_button").performClick()
        rule.await { rule.shown("new_chat_search_input") }
        rule.onNodeWithTag("new_chat_search_input").performTextInput("be")
        rule.await { rule.shown("new_chat_result_@bea") }
        rule.onNodeWithTag("new_chat_result_@bea").performClick()
        rule.await { rule.shown("user_follow_btn") }
        rule.onNodeWithTag("user_follow_btn").performClick()
        rule.await { backend.call("GET", "/users/bea", null, bea).getInt("followers_count") == 1 }
    }

    @Test
    fun aPostLinkOpensThatPost() {
        feed()
        // The post is created after the feed shows, so opening it can only happen through the link
        // below.
        val post = backend.call("POST", "/posts", JSONObject().put("media_url", "http://x/1.jpg").put("caption", "desde el enlace"), bea)
        tap(Intent(Intent.ACTION_VIEW, Uri.parse("${backend.server.endpoint}/p/${post.getString("id")}")))
        rule.await { rule.shown("media_viewer") }
        rule.onNodeWithText("desde el enlace").assertIsDisplayed()
    }

    @Test
    fun aTappedPushOpensItsChatOrItsTarget() {
        feed()
        // The extras are expected to make a message push open the chat with that conversation id.
        tap(Intent(rule.activity, MainActivity::class.java).putExtra("type", "message").putExtra("conversation_id", conv))
        rule.await { rule.shown("chat_messages") }
        rule.onNodeWithText("¿vienes?").assertIsDisplayed()
        val event = backend.call("POST", "/events", JSONObject().put("title", "Cena de equipo"), bea).getString("id")
        // A notification push names its target by type and id; here it is an event that bea
        // creates.
        tap(Intent(rule.activity, MainActivity::class.java).putExtra("type", "notification")
            .putExtra("target_type", "EVENT").putExtra("target_id", event))
        rule.await { rule.onAllNodesWithText("Cena de equipo").fetchSemanticsNodes().isNotEmpty() }
    }
}
