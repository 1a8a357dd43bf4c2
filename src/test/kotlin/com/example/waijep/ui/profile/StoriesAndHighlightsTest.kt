/*
 * Exercises stories and highlights end to end: the feed stories row and viewer, replying to a
 * story, the profile's highlight vault, and opening and deleting highlights, all through a real
 * WaijepViewModel over a TestBackend. Tests post stories and highlights straight to the backend,
 * sign in as yo, compose the screen under test wired to ViewModel callbacks, then click by tag or
 * text and poll the ViewModel or the backend. The viewer composable follows viewingStories, so
 * opening a group shows it and closing it hides it. Main looper time is advanced by hand where the
 * viewer times stories, and a video's end is simulated through Robolectric's VideoView shadow.
 */
package com.example.waijep.ui.profile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.VideoView
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.TestUser
import com.example.await
import com.example.mainLooperComposeRule
import com.example.shown
import com.example.waijep.ui.AppIntent
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.feed.StoriesRow
import com.example.waijep.ui.feed.StoryViewerDialog
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalMaterial3Api::class)
@RunWith(RobolectricTestRunner::class)
class StoriesAndHighlightsTest {
    @get:Rule val rule = mainLooperComposeRule()
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    private val yo = backend.register("yo")

    @After fun stop() = backend.shutdown()

    /**
     * Posts a story by u, flagged as video when asked, and returns its id.
     */
    private fun story(u: TestUser, video: Boolean = false) = backend.call("POST", "/posts",
        JSONObject().put("kind", "STORY").put("media_url", "http://127.0.0.1/s.png").put("is_video", video), u).getString("id")

    /**
     * Walks a view tree depth first and collects every VideoView in it.
     */
    private fun View.videoViews(): List<VideoView> = when (this) {
        is VideoView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).videoViews() }
        else -> emptyList()
    }

    /** The story's video plays to its end, as VideoView reports it. */
    private fun finishVideo() = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.flatMap { wm.getRootView(it).videoViews() }.single()
    }.let { shadowOf(it).onCompletionListener.onCompletion(null) }

    /**
     * Creates one of yo's highlights holding a single story.
     */
    private fun highlight(title: String, storyId: String) = backend.call(
        "POST", "/me/highlights", JSONObject().put("title", title).put("story_ids", JSONArray().put(storyId)), yo)

    private fun signedIn(): WaijepViewModel {
        backend.signIn(yo)
        return WaijepViewModel(ApplicationProvider.getApplicationContext())
    }

    /**
     * Reads yo's stories from the given endpoint as the posts array.
     */
    private fun myStories(path: String) = backend.call("GET", path, user = yo).getJSONArray("posts")

    @Composable
    private fun StoryViewer(vm: WaijepViewModel) {
        val viewingStories by vm.viewingStories.collectAsState()
        // The viewer is composed only while a group is being viewed; onDismiss clears it through
        // closeStories.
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
        // An empty avatar and a no-op add action, since only opening a group matters in these
        // tests.
        StoriesRow(stories, "Yo", "", onAddStory = {}, onOpenStories = { group -> vm.openStories(group) })
        StoryViewer(vm)
    }

    /** The profile tab with the vault and the viewer as MainContent/WaijepApp wire them, minus WaijepApp's delete confirm. */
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
        // The vault sheet is composed only while isVaultOpen is true; the vault test waits for
        // creating a highlight to turn it off.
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
        // yo follows ana so ana's stories reach yo's stories row.
        backend.call("POST", "/users/ana/follow", JSONObject(), yo)
        val first = story(ana)
        story(ana)
        story(yo, video = true)
        val vm = signedIn()
        showFeedStories(vm)
        // Two groups are expected: ana's two stories and yo's own video story.
        rule.await { vm.stories.value.size == 2 }
        rule.onNodeWithTag("story_${ana.id}").performClick()
        rule.onNodeWithTag("story_like_btn").performClick()
        // Each round lets five seconds of main looper time pass and then recomposes; two rounds
        // carry the viewer past both of ana's stories, after which it closes by itself.
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            rule.waitForIdle()
        }
        assertNull(vm.viewingStories.value)
        // Seen marks and the like are sent asynchronously, so the backend is polled until every
        // ana story is viewed and the first one is liked.
        rule.await {
            val served = myStories("/stories").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            served.filter { it.getString("author_id") == ana.id }.all { it.getBoolean("viewed") } &&
                served.first { it.getString("id") == first }.getBoolean("is_liked")
        }

        // yo's own group opens on its single video story.
        rule.onNodeWithTag("story_mine").performClick()
        rule.onNodeWithTag("story_delete_btn").performClick()
        finishVideo() // while the confirm is open, the viewer stays on this story
        rule.onNodeWithTag("story_delete_confirm_btn").performClick()
        // Deleting removes the story everywhere, so yo's vault ends up empty.
        rule.await { myStories("/me/stories/vault").length() == 0 }
    }

    @Test
    fun aReplyToAStoryReachesItsAuthorAsADirectMessage() {
        // yo follows ana so her story appears in yo's row.
        backend.call("POST", "/users/ana/follow", JSONObject(), yo)
        story(ana)
        val vm = signedIn()
        showFeedStories(vm)
        rule.await { vm.stories.value.isNotEmpty() }
        rule.onNodeWithTag("story_${ana.id}").performClick()
        rule.onNodeWithTag("story_reply_input").performTextInput("¡Qué buena!")
        rule.onNodeWithTag("story_reply_send_btn").performClick()
        // The reply must arrive as the last message of ana's first conversation.
        rule.await {
            backend.call("GET", "/conversations", user = ana).getJSONArray("conversations")
                .optJSONObject(0)?.optString("last_message") == "¡Qué buena!"
        }
    }

    @Test
    fun aHighlightIsCreatedFromTheStoryVault() {
        val s = story(yo)
        val vm = signedIn()
        showProfile(vm)
        // The Nuevo item on the profile opens the vault through the OpenHighlightPicker intent.
        rule.onNodeWithText("Nuevo").performClick()
        rule.await { rule.shown("vault_story_$s") }
        rule.onNodeWithTag("vault_story_$s").performClick()
        rule.onNodeWithTag("highlight_title_input").performTextInput("Viajes")
        rule.onNodeWithTag("highlight_create_btn").performClick()
        // Creating the highlight closes the vault; the new title must then show on the profile and
        // be stored on the backend.
        rule.await { !vm.isVaultOpen.value }
        rule.onNodeWithText("Viajes").assertIsDisplayed()
        assertEquals("Viajes", backend.call("GET", "/me/highlights", user = yo)
            .getJSONArray("highlights").getJSONObject(0).getString("title"))
    }

    @Test
    fun aHighlightOpensInTheStoryViewer() {
        highlight("Viajes", story(yo))
        val vm = signedIn()
        showProfile(vm)
        rule.await { vm.highlights.value.isNotEmpty() }
        rule.onNodeWithText("Viajes").performClick()
        rule.await { rule.shown("story_viewer") }
        // A highlight opens as a group named after its title, not after its author.
        assertEquals("Viajes", vm.viewingStories.value?.authorName)
    }

    @Test
    fun aLongPressedHighlightIsDeleted() {
        highlight("Viajes", story(yo))
        val vm = signedIn()
        showProfile(vm)
        rule.await { vm.highlights.value.isNotEmpty() }
        // A long press is wired to deleteHighlight; the item must leave the screen first and then
        // the backend list.
        rule.onNodeWithText("Viajes").performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("Viajes").assertDoesNotExist()
        rule.await {
            backend.call("GET", "/me/highlights", user = yo).getJSONArray("highlights").length() == 0
        }
    }
}
