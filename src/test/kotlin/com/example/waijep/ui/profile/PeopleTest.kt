/*
 * Drives people search, another user's profile dialog, following and follow lists through a real
 * WaijepViewModel against a TestBackend, under Robolectric. Each test composes the dialogs wired
 * to the ViewModel's viewedProfile and followList flows, clicks nodes by test tag, then waits
 * until the flows or the backend reflect the action. The ViewModel is built lazily and only after
 * signing in as yo, so every test acts as yo while ana and yo already exist as registered users.
 */
package com.example.waijep.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.await
import com.example.mainLooperComposeRule
import com.example.shown
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.messaging.NewDirectChatDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    @get:Rule val rule = mainLooperComposeRule()
    private val backend = TestBackend()
    /**
     * ana and yo are registered when the test instance is built, before any test body runs; tests
     * that need a third user register bea themselves.
     */
    private val ana = backend.register("ana")
    private val yo = backend.register("yo")
    /**
     * Lazy so that signIn(yo) always runs before the ViewModel is constructed, and only in tests
     * that actually touch vm.
     */
    private val vm: WaijepViewModel by lazy {
        backend.signIn(yo)
        WaijepViewModel(ApplicationProvider.getApplicationContext())
    }

    /**
     * Shuts the backend down after each test; every test instance builds its own.
     */
    @After fun stop() = backend.shutdown()

    /**
     * Opens a profile and blocks until the viewed profile carries that handle and has finished
     * loading, so the clicks that follow hit the loaded dialog and not a loading placeholder.
     */
    private fun open(handle: String) {
        vm.openUserProfile(handle)
        rule.await { vm.viewedProfile.value?.let { it.handle == handle && !it.loading } == true }
    }

    /** The viewed profile and the follow list, wired as WaijepApp does (its WaijepAppParts twins inlined). */
    @Composable
    private fun ProfileLayers() {
        val viewedProfile by vm.viewedProfile.collectAsState()
        val followList by vm.followList.collectAsState()
        // The profile dialog exists only while viewedProfile is non-null; the back button test
        // relies on closing it setting the value to null.
        viewedProfile?.let { profil ->
            UserProfileDialog(
                profile = profil,
                onDismiss = { vm.closeUserProfile() },
                onFollowersClick = { vm.openFollowList(profil.handle, true) },
                onFollowClick = { vm.toggleFollowViewed() },
                onMessageClick = { vm.closeUserProfile(); vm.startDirectChat(profil.handle) },
                onFollowingClick = { vm.openFollowList(profil.handle, false) },
                onEventsClick = { vm.openUserEvents(profil.handle) },
                onPostClick = { item -> vm.openMediaViewer(item) },
                onHighlightClick = { h -> vm.openHighlight(h, profil.avatarUrl) },
            )
        }
        // followList is destructured into a handle and a flag, where true means followers and
        // false means following, matching the two openFollowList calls above.
        followList?.let { (handle, isFollowers) ->
            FollowListDialog(
                title = if (isFollowers) "Seguidores" else "Siguiendo",
                onLoad = { vm.loadFollowList(handle, isFollowers) },
                onDismiss = { vm.closeFollowList() },
                onOpen = { u -> vm.closeFollowList(); vm.openUserProfile(u.handle) },
            )
        }
    }

    @Test
    fun searchingPeopleFindsThemAndOpensTheirProfile() {
        rule.setContent {
            // The search dialog and the profile layers are composed together so that picking a
            // result opens the profile on top of the search.
            NewDirectChatDialog(title = "Buscar personas", onDismiss = {}, onSearch = vm::searchUsers,
                onPick = { user -> vm.openUserProfile(user.handle) })
            ProfileLayers()
        }
        // Typing only the prefix "an" must be enough for ana to appear among the results.
        rule.onNodeWithTag("new_chat_search_input").performTextInput("an")
        rule.await { rule.shown("new_chat_result_@ana") }
        rule.onNodeWithTag("new_chat_result_@ana").performClick()
        rule.await { vm.viewedProfile.value?.fullName == "Ana" && rule.shown("user_profile_screen") }
    }

    @Test
    fun anotherUsersProfileShowsTheirPostsAndClosesWithBack() {
        // The post id is kept so its tile can be found by the tag user_profile_post_<id>.
        val post = backend.call("POST", "/posts",
            JSONObject().put("kind", "POST").put("media_url", "http://127.0.0.1/p.png"), ana).getString("id")
        rule.setContent { ProfileLayers() }
        open("@ana")
        rule.await { rule.shown("user_profile_post_$post") }
        // Nobody follows ana yet, so the followers counter reads 0 next to its label.
        rule.onNodeWithTag("user_followers").assertTextEquals("0", "Seguidores")
        rule.onNodeWithTag("user_profile_back").performClick()
        assertNull(vm.viewedProfile.value)
    }

    @Test
    fun followingTogglesAndAPrivateAccountShowsRequested() {
        val bea = backend.register("bea")
        // bea turns her account private, so following her must yield a request instead of a
        // follow.
        backend.call("PUT", "/me/settings", JSONObject().put("is_private", true), bea)
        rule.setContent { ProfileLayers() }
        open("@ana")
        rule.onNodeWithTag("user_follow_btn").performClick()
        rule.await { vm.viewedProfile.value?.followState == "FOLLOWING" }
        rule.onNodeWithTag("user_follow_btn").assertTextEquals("Siguiendo").performClick()
        rule.await { vm.viewedProfile.value?.followState == "NONE" }
        rule.onNodeWithTag("user_follow_btn").assertTextEquals("Seguir")
        // Unfollowing must reach the backend as well: ana's follower list is empty again.
        assertEquals(0, backend.call("GET", "/users/ana/followers", user = ana).getJSONArray("users").length())

        open("@bea")
        rule.onNodeWithTag("user_follow_btn").performClick()
        rule.await { vm.viewedProfile.value?.followState == "REQUESTED" }
        rule.onNodeWithTag("user_follow_btn").assertTextEquals("Solicitado")
        // The pending request shows up in bea's follow requests, with yo as the first requester.
        assertEquals("yo", backend.call("GET", "/me/follow-requests", user = bea)
            .getJSONArray("users").getJSONObject(0).getString("handle"))
    }

    @Test
    fun aFollowersListOpensTheProfileOfAFollower() {
        val bea = backend.register("bea")
        // bea follows ana through the backend, so ana's followers list contains her before the UI
        // opens.
        backend.call("POST", "/users/ana/follow", JSONObject(), bea)
        rule.setContent { ProfileLayers() }
        open("@ana")
        rule.onNodeWithTag("user_followers").performClick()
        rule.await { rule.shown("follow_list_user_@bea") }
        rule.onNodeWithTag("follow_list_user_@bea").performClick()
        rule.await { vm.viewedProfile.value?.let { it.handle == "@bea" && !it.loading } == true }
        // Picking a user from the list closes the list first, as onOpen does, so followList is
        // null afterwards.
        assertNull(vm.followList.value)
    }
}
