package com.example.waijep.ui.profile

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.TestUser
import com.example.waijep.ui.AppIntent
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.feed.StoriesRow
import com.example.waijep.ui.feed.StoryViewerDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalMaterial3Api::class)
@RunWith(RobolectricTestRunner::class)
class StoriesAndHighlightsTest {
    @get:Rule val rule = createComposeRule()
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    private val yo = backend.register("yo")

    @After fun stop() = backend.shutdown()

    private fun story(u: TestUser) = backend.call(
        "POST", "/posts", JSONObject().put("kind", "STORY").put("media_url", "http://127.0.0.1/s.png"), u).getString("id")

    private fun highlight(title: String, storyId: String) = backend.call(
        "POST", "/me/highlights", JSONObject().put("title", title).put("story_ids", JSONArray().put(storyId)), yo)

    private fun signedIn(): WaijepViewModel {
        backend.signIn(yo)
        return WaijepViewModel(ApplicationProvider.getApplicationContext())
    }

    /** Idles the main looper too, where the ViewModel's coroutines resume. */
    private fun await(ok: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); ok() }

    private fun shown(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun myStories(path: String) = backend.call("GET", path, user = yo).getJSONArray("posts")

    @Composable
    private fun StoryViewer(vm: WaijepViewModel) {
        val viewingStories by vm.viewingStories.collectAsState()
        viewingStories?.let { group ->
            StoryViewerDialog(
                group = group,
                onDismiss = { vm.closeStories() },
                onSeen = { id -> vm.markStoryViewed(id) },
                onLike = { id, like -> vm.setStoryLiked(id, like) },
                onDelete = { id -> vm.deleteStory(id) },
                onReply = { msg -> vm.replyStory(msg) },
            )
        }
    }

    private fun showFeedStories(vm: WaijepViewModel) = rule.setContent {
        val stories by vm.stories.collectAsState()
        StoriesRow(stories, "Yo", "", onAddStory = {}, onOpenStories = { group -> vm.openStories(group) })
        StoryViewer(vm)
    }

    private fun showProfile(vm: WaijepViewModel) = rule.setContent {
        val profile by vm.userProfile.collectAsState()
        val highlights by vm.highlights.collectAsState()
        val isVaultOpen by vm.isVaultOpen.collectAsState()
        ProfileScreen(
            profile = profile,
            onAddHighlightClick = { vm.submitEvent(AppIntent.OpenHighlightPicker) },
            highlights = highlights,
            onHighlightClick = { item -> vm.submitEvent(AppIntent.OpenHighlight(item, profile)) },
            onHighlightLongClick = { h -> vm.deleteHighlight(h.id) },
        )
        if (isVaultOpen) {
            HighlightVaultSheet(
                loadVault = { vm.loadVault() },
                onDismiss = { vm.closeVault() },
                onCreate = { title, ids, done -> vm.createHighlight(title, ids, done) },
            )
        }
        StoryViewer(vm)
    }

    @Test
    fun storiesAdvanceAloneAreMarkedSeenLikedAndOwnOnesDeleted() {
        backend.call("POST", "/users/ana/follow", JSONObject(), yo)
        val first = story(ana)
        story(ana)
        story(yo)
        val vm = signedIn()
        showFeedStories(vm)
        await { vm.stories.value.size == 2 }
        rule.onNodeWithTag("story_${ana.id}").performClick()
        rule.onNodeWithTag("story_like_btn").performClick()
        await { vm.viewingStories.value == null }
        val served = myStories("/stories").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertTrue(served.filter { it.getString("author_id") == ana.id }.all { it.getBoolean("viewed") })
        assertTrue(served.first { it.getString("id") == first }.getBoolean("is_liked"))

        rule.onNodeWithTag("story_mine").performClick()
        rule.onNodeWithTag("story_delete_btn").performClick()
        rule.onNodeWithTag("story_delete_confirm_btn").performClick()
        await { myStories("/me/stories/vault").length() == 0 }
    }

    @Test
    fun aReplyToAStoryReachesItsAuthorAsADirectMessage() {
        backend.call("POST", "/users/ana/follow", JSONObject(), yo)
        story(ana)
        val vm = signedIn()
        showFeedStories(vm)
        await { vm.stories.value.isNotEmpty() }
        rule.onNodeWithTag("story_${ana.id}").performClick()
        rule.onNodeWithTag("story_reply_input").performTextInput("¡Qué buena!")
        rule.onNodeWithTag("story_reply_send_btn").performClick()
        await {
            backend.call("GET", "/conversations", user = ana).getJSONArray("conversations")
                .optJSONObject(0)?.optString("last_message") == "¡Qué buena!"
        }
    }

    @Test
    fun aHighlightIsCreatedFromTheStoryVault() {
        val s = story(yo)
        val vm = signedIn()
        showProfile(vm)
        rule.onNodeWithText("Nuevo").performClick()
        await { shown("vault_story_$s") }
        rule.onNodeWithTag("vault_story_$s").performClick()
        rule.onNodeWithTag("highlight_title_input").performTextInput("Viajes")
        rule.onNodeWithTag("highlight_create_btn").performClick()
        await { !vm.isVaultOpen.value }
        rule.onNodeWithText("Viajes").assertIsDisplayed()
        assertEquals("Viajes", backend.call("GET", "/me/highlights", user = yo)
            .getJSONArray("highlights").getJSONObject(0).getString("title"))
    }

    @Test
    fun aHighlightOpensInTheStoryViewer() {
        highlight("Viajes", story(yo))
        val vm = signedIn()
        showProfile(vm)
        await { vm.highlights.value.isNotEmpty() }
        rule.onNodeWithText("Viajes").performClick()
        await { shown("story_viewer") }
        assertEquals("Viajes", vm.viewingStories.value?.authorName)
    }

    @Test
    fun aLongPressedHighlightIsDeleted() {
        highlight("Viajes", story(yo))
        val vm = signedIn()
        showProfile(vm)
        await { vm.highlights.value.isNotEmpty() }
        rule.onNodeWithText("Viajes").performTouchInput { longClick() }
        rule.onNodeWithText("Viajes").assertDoesNotExist()
        await {
            backend.call("GET", "/me/highlights", user = yo).getJSONArray("highlights").length() == 0
        }
    }
}
