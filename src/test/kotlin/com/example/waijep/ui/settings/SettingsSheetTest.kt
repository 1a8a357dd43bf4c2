/*
 * Tests the settings sheet against a real WaijepViewModel and TestBackend: privacy and follow
 * requests, online status, creator requirements, email verification, password change, appearance
 * preferences, liked and saved lists, help, account switching and logout. open signs a user in,
 * copies saved appearance into AppPalette, builds the ViewModel, opens settings and composes the
 * sheet inside WaijepTheme, then waits for bootstrapping to end and optionally enters a section.
 * Results are read back from the backend, the ViewModel flows, AppPalette or
 * SettingsPreferenceManager, so each action is shown to be stored and not only displayed.
 */
package com.example.waijep.ui.settings

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.TestUser
import com.example.await
import com.example.shown
import com.example.ui.theme.AppPalette
import com.example.ui.theme.WaijepTheme
import com.example.waijep.data.SettingsPreferenceManager
import com.example.waijep.data.TextSize
import com.example.waijep.data.ThemeMode
import com.example.waijep.ui.WaijepViewModel
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest {
    // Effects run on the main looper, as on a device; waits let that looper's time run on.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * The application context feeds both the preference manager and the ViewModel.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    /**
     * ana is the default user; bea acts as the follower, the post author or the second saved
     * account.
     */
    private val bea = backend.register("bea")
    /**
     * lateinit because it is built in open only after a user signs in; reading it before open
     * throws.
     */
    private lateinit var vm: WaijepViewModel

    @After fun tearDown() = backend.shutdown()

    /** Signs [user] in, builds the ViewModel and places SettingsSheet wired as WaijepApp does. */
    private fun open(user: TestUser = ana, section: String? = null) {
        backend.signIn(user)
        // Copies the stored theme mode and contrast into AppPalette before composing, so the theme
        // starts from saved preferences.
        SettingsPreferenceManager(app).let { AppPalette.themeMode = it.themeMode; AppPalette.highContrast = it.highContrast }
        vm = WaijepViewModel(app)
        vm.openSettings()
        rule.setContent {
            WaijepTheme {
                val isSettingsOpen by vm.isSettingsOpen.collectAsState()
                val userProfile by vm.userProfile.collectAsState()
                if (isSettingsOpen) SettingsSheet(
                    profile = userProfile,
                    onDismiss = { vm.closeSettings() },
                    onToggleVisibility = { isPrivate, isCreator -> vm.updateSettings(isPrivate, isCreator) },
                    onLoadCreatorStatus = { vm.loadCreatorStatus() },
                    onLoadRequests = { vm.loadFollowRequests() },
                    onRespondRequest = { id, accept -> vm.respondFollowRequest(id, accept) },
                    onSendVerify = { vm.sendVerifyEmailCode() },
                    onConfirmVerify = { code -> vm.confirmVerifyEmailCode(code) },
                    onChangePassword = { cur, newPass -> vm.changePassword(cur, newPass) },
                    onOnlineVisibility = { show -> vm.setOnlineVisibility(show) },
                    onLoadLikes = { vm.loadMyLikes() },
                    onLoadBookmarks = { vm.loadMyBookmarks() },
                    onLoadAccounts = { vm.savedAccounts() },
                    onSwitchAccount = { account -> vm.switchAccount(account) },
                    onRemoveAccount = { id -> vm.removeSavedAccount(id) },
                    onAddAccount = { vm.addAccount() },
                    onLogout = { vm.logout() }
                )
            }
        }
        // Waits until bootstrap ends and the profile belongs to the signed-in user, so sections
        // show that user's data.
        rule.await { !vm.isBootstrapping.value && vm.userProfile.value.handle == "@${user.handle}" }
        // A section is entered by tapping its settings_section_ tag.
        section?.let { click("settings_section_$it") }
    }

    /**
     * Scrolls first so items below the visible part of the sheet can be hit.
     */
    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextInput(text)
    private fun me(user: TestUser = ana) = backend.call("GET", "/me", user = user)
    private fun post(user: TestUser) = backend.call("POST", "/posts", JSONObject().put("kind", "POST").put("media_url", "http://x/p.jpg"), user).getString("id")
    /**
     * Counts ana's posts in the viewer's feed; 0 means they are hidden from that viewer.
     */
    private fun anaPostsFor(viewer: TestUser) = backend.call("GET", "/feed", user = viewer).getJSONArray("posts")
        .let { a -> (0 until a.length()).count { a.getJSONObject(it).getString("author_id") == ana.id } }

    @Test
    fun privateAccountThenApprovedRequestLetsFollowerSeePosts() {
        post(ana)
        open(section = "PRIVACY")
        click("settings_private_switch")
        // Both the server and the local profile must have turned private.
        rule.await { me().optBoolean("is_private") && vm.userProfile.value.isPrivate }
        backend.call("POST", "/users/ana/follow", JSONObject(), bea)
        // bea's follow is only pending now, so ana's post stays out of her feed.
        assertEquals(0, anaPostsFor(bea))
        // Leaving and reentering PRIVACY runs onLoadRequests again, so bea's pending request is
        // listed.
        click("settings_back"); click("settings_section_PRIVACY")
        rule.await { rule.shown("settings_request_accept_bea") }
        click("settings_request_accept_bea")
        rule.await { !rule.shown("settings_request_accept_bea") }
        // After acceptance bea's feed holds ana's one post.
        assertEquals(1, anaPostsFor(bea))
    }

    @Test
    fun deniedRequestLeavesListAndKeepsPostsHidden() {
        backend.call("PUT", "/me/settings", JSONObject().put("is_private", true), ana)
        backend.call("POST", "/users/ana/follow", JSONObject(), bea)
        open(section = "PRIVACY")
        rule.await { rule.shown("settings_request_deny_bea") }
        click("settings_request_deny_bea")
        rule.await { !rule.shown("settings_request_deny_bea") }
        assertEquals(0, anaPostsFor(bea))
    }

    @Test
    fun onlineVisibilityIsSaved() {
        open(section = "PRIVACY")
        click("settings_online_switch")
        // show_online_status defaults to true when missing, so only an explicit false satisfies
        // the wait.
        rule.await { !me().optBoolean("show_online_status", true) && !vm.userProfile.value.showOnlineStatus }
    }

    @Test
    fun creatorPanelListsRequirementsAndLocksToggleUntilMet() {
        open(section = "ACCOUNT")
        // A new account is shown three creator requirements and the creator switch stays disabled.
        rule.await { rule.onAllNodesWithTag("settings_creator_req").fetchSemanticsNodes().size == 3 }
        rule.onNodeWithTag("settings_creator_switch").assertIsNotEnabled()
    }

    @Test
    fun emailIsVerifiedWithTheMailedCode() {
        open(section = "ACCOUNT")
        click("settings_verify_send")
        // The test server keeps the last code mailed to ana, and that code is typed back into the
        // sheet.
        rule.await { backend.server.lastVerificationCode(ana.email) != null && rule.shown("settings_verify_code") }
        type("settings_verify_code", backend.server.lastVerificationCode(ana.email)!!)
        click("settings_verify_confirm")
        rule.await { rule.shown("settings_email_verified") }
        assertTrue(me().optBoolean("email_verified"))
    }

    @Test
    fun changedPasswordWorksAtNextLogin() {
        open(section = "ACCOUNT")
        // The current password typed here is the one the test users are registered with.
        type("settings_pass_current", "secreto1")
        type("settings_pass_new", "nuevo123")
        type("settings_pass_confirm", "nuevo123")
        click("settings_pass_submit")
        rule.await { rule.shown("settings_pass_done") }
        // No assertion follows; logging in with nuevo123 is itself the check.
        backend.call("POST", "/auth/login", JSONObject().put("email", ana.email).put("password", "nuevo123"))
    }

    @Test
    fun themeAndContrastApplyAtOnceAndAfterRestart() {
        open(section = "APPEARANCE")
        // With no saved choice the palette starts dark.
        assertTrue(AppPalette.isDark)
        click("settings_theme_LIGHT")
        rule.await { !AppPalette.isDark }
        click("settings_high_contrast")
        rule.await { AppPalette.highContrast }
        SettingsPreferenceManager(app).let { assertEquals(ThemeMode.LIGHT, it.themeMode); assertTrue(it.highContrast) }
        // Back to SYSTEM; without the night qualifier the device is not in night mode, so the
        // palette turns light.
        click("settings_theme_SYSTEM")
        rule.await { AppPalette.themeMode == ThemeMode.SYSTEM && !AppPalette.isDark }
    }

    @Test
    @Config(qualifiers = "night")
    fun systemThemeFollowsTheDevice() {
        open(section = "APPEARANCE")
        click("settings_theme_LIGHT")
        rule.await { !AppPalette.isDark }
        click("settings_theme_SYSTEM")
        rule.await { AppPalette.isDark }
    }

    @Test
    fun textSizeAndReducedMotionAreSaved() {
        open(section = "APPEARANCE")
        click("settings_reduced_motion")
        val before = rule.activity
        click("settings_text_LARGE")
        // Changing the text size recreates the activity, so the old instance is awaited as
        // destroyed.
        rule.await { before.isDestroyed }
        SettingsPreferenceManager(app).let { assertEquals(TextSize.LARGE, it.textSize); assertTrue(it.getReducedMotion()) }
    }

    @Test
    fun likedAndSavedListsShowThosePosts() {
        val liked = post(bea)
        val saved = post(bea)
        backend.call("POST", "/posts/$liked/like", JSONObject(), ana)
        backend.call("POST", "/posts/$saved/bookmark", JSONObject(), ana)
        open(section = "ACTIONS")
        rule.await { rule.shown("settings_liked_$liked") && rule.shown("settings_saved_$saved") }
        // The bookmarked post must not show in the liked list.
        assertFalse(rule.shown("settings_liked_$saved"))
    }

    @Test
    fun faqAnswerOpensOnTap() {
        open(section = "SUPPORT")
        rule.onNodeWithText("¿Cómo cambio de cuenta?").performScrollTo().performClick()
        // Tapping the question reveals its answer, matched by a fragment of its text.
        rule.onNodeWithText("añade una nueva", substring = true).assertExists()
    }

    @Test
    fun switchesBetweenSavedAccounts() {
        // bea signs in first so she is already a saved account when ana's session opens.
        backend.signIn(bea)
        open(section = "ACCOUNTS_SWITCH")
        click("settings_account_bea")
        // Switching closes settings and changes the profile, so settings are reopened to switch
        // back.
        rule.await { vm.userProfile.value.handle == "@bea" && !vm.isSettingsOpen.value }
        vm.openSettings()
        click("settings_section_ACCOUNTS_SWITCH")
        click("settings_account_ana")
        rule.await { vm.userProfile.value.handle == "@ana" }
    }

    @Test
    fun logoutReturnsToLogin() {
        open()
        click("settings_logout")
        rule.await { !vm.isLoggedIn.value }
        // Logout also drops ana from the saved accounts.
        assertTrue(vm.savedAccounts().none { it.userId == ana.id })
    }
}
