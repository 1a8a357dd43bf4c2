/*
 * Exercises the feed under Robolectric, inside a ComponentActivity, against a TestBackend. Posts,
 * likes and comments are seeded with backend.call. showFeed signs ana in and composes FeedScreen,
 * the comments sheet and the post composer, all wired to a real WaijepViewModel. Tests act through
 * tags and visible text, then check the screen and read the backend back as ana. waitForText
 * counts substring matches exactly, so a count of 0 waits for text to disappear.
 */
package com.example.waijep.ui.feed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.TestUser
import com.example.await
import com.example.waijep.model.NavigationTab
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.post.PostComposerSheet
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * A 2400 dp tall window gives the feed cards a tall layout for the position and text checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class FeedScreenTest {
    @OptIn(ExperimentalTestApi::class) // effects on the main looper, as on a device
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    private val bob = backend.register("bob")

    @After fun tearDown() = backend.shutdown()

    /**
     * media_url is built from the caption, and duration_sec is always 7, which the feed shows as
     * "0:07". Returns the new post's id.
     */
    private fun post(user: TestUser, caption: String, video: Boolean = false): String = backend.call("POST", "/posts",
        JSONObject().put("media_url", "http://x/$caption").put("caption", caption).put("is_video", video).put("duration_sec", 7), user)
        .getString("id")

    /** MainContent's FEED branch and WaijepApp's comments sheet and composer, on the real ViewModel signed in as ana. */
    @OptIn(ExperimentalMaterial3Api::class)
    private fun showFeed(): WaijepViewModel {
        // ana is signed in before the ViewModel is built.
        backend.signIn(ana)
        val vm = WaijepViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent {
            val feed by vm.feedStream.collectAsState()
            val profile by vm.userProfile.collectAsState()
            val commentsPost by vm.activeCommentsPost.collectAsState()
            val comments by vm.postComments.collectAsState()
            val composerMode by vm.composerMode.collectAsState()
            FeedScreen(
                feedStream = feed,
                onBookmarkClick = { vm.toggleBookmark(it) },
                onCommentClick = { vm.openComments(it) },
                onDeletePost = { vm.deletePost(it.id) },
                onViewEventClick = { vm.selectTab(NavigationTab.EVENTS) },
                myName = profile.fullName,
                myAvatarUrl = profile.avatarUrl,
                onAddStory = { vm.openComposer("STORY") },
                onLikeClick = { vm.toggleLike(it) }
            )
            // The sheet exists only while a post is selected; a post with no loaded comments gets
            // an empty list.
            commentsPost?.let { p ->
                CommentsBottomSheet(p, comments[p.id] ?: emptyList(), profile, onDismiss = { vm.closeComments() }, onSend = { vm.addComment(it) })
            }
            // The composer exists only while composerMode is set; onPublish passes the done
            // callback through to vm.publish.
            composerMode?.let { mode ->
                PostComposerSheet(initialMode = mode, onDismiss = { vm.closeComposer() },
                    onPublish = { uri, kind, caption, withLocation, done -> vm.publish(uri, kind, caption, withLocation, done) })
            }
        }
        return vm
    }

    /**
     * Matches substrings and requires exactly count nodes. Because "foto" also matches "Nueva
     * foto", callers pick texts that are unique enough.
     */
    private fun waitForText(text: String, count: Int = 1) = rule.await {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == count
    }

    /**
     * Top edge in root coordinates; a smaller value means the card is higher on screen.
     */
    private fun top(tag: String) = rule.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun theFeedShowsPostsNewestFirstWithAuthorMediaAndCounts() {
        val first = post(bob, "primera")
        val second = post(bob, "segunda", video = true)
        backend.call("POST", "/posts/$first/comments", JSONObject().put("text", "hola"), ana)
        showFeed()
        waitForText("segunda")
        assertTrue(top("feed_post_card_$second") < top("feed_post_card_$first"))
        rule.onAllNodesWithText("Bob").assertCountEquals(2)
        rule.onNodeWithText("0 recomendaciones • 1 comentarios").assertExists()
        rule.onNodeWithContentDescription("Reproducir Video").assertExists()
        rule.onNodeWithText("0:07").assertExists()
    }

    @Test
    fun aLikeShowsTheCountTheServerAnswersAndAnUnlikeTakesItBack() {
        val id = post(bob, "foto")
        showFeed()
        waitForText("foto")
        backend.call("POST", "/posts/$id/like", JSONObject(), bob)
        rule.onNodeWithTag("like_post_button_$id").performClick()
        waitForText("2 recomendaciones")
        assertTrue(backend.call("GET", "/posts/$id", user = ana).getBoolean("is_liked"))
        rule.onNodeWithTag("like_post_button_$id").performClick()
        waitForText("1 recomendaciones")
        assertEquals(false, backend.call("GET", "/posts/$id", user = ana).getBoolean("is_liked"))
    }

    @Test
    fun aBookmarkIsSavedOnTheServer() {
        val id = post(bob, "foto")
        showFeed()
        waitForText("foto")
        rule.onNodeWithTag("bookmark_post_button_$id").performClick()
        // The test waits for the server to hold one bookmark, then checks the filled bookmark
        // icon.
        rule.await { backend.call("GET", "/me/bookmarks", user = ana).getJSONArray("posts").length() == 1 }
        rule.onNodeWithContentDescription("Guardado en favoritos").assertExists()
    }

    @Test
    fun openingCommentsShowsTheThreadAndAddsOne() {
        val id = post(bob, "foto")
        backend.call("POST", "/posts/$id/comments", JSONObject().put("text", "¡Buen post!"), bob)
        showFeed()
        waitForText("foto")
        rule.onNodeWithTag("comment_post_button_$id").performClick()
        waitForText("¡Buen post!")
        rule.onNodeWithTag("comment_input").performTextInput("Gracias")
        rule.onNodeWithTag("comment_send_btn").performClick()
        rule.await { backend.call("GET", "/posts/$id/comments", user = ana).getJSONArray("comments").length() == 2 }
        waitForText("Gracias")
        waitForText("0 recomendaciones • 2 comentarios")
    }

    @Test
    fun sharingOutsideOpensTheChooserWithALinkTheAppOpens() {
        val id = post(bob, "foto")
        showFeed()
        waitForText("foto")
        rule.onNodeWithTag("share_post_button_$id").performClick()
        // Sharing launches a chooser; the link is in the text of the intent it wraps.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The caption appears in quotes and the text ends with the post path; the assertion
        // message is the text itself.
        assertTrue(text, text.contains("\"foto\"") && text.endsWith("/p/$id"))
    }

    @Test
    fun onlyOwnPostsCanBeDeleted() {
        val mine = post(ana, "mía")
        val theirs = post(bob, "ajena")
        showFeed()
        waitForText("ajena")
        rule.onNodeWithTag("post_menu_$mine").performClick()
        rule.onNodeWithText("Eliminar").performClick()
        // The menu closes with an animation; the dialog's own button is the only "Eliminar" once it has gone.
        rule.await { rule.onAllNodesWithText("Eliminar").fetchSemanticsNodes().size == 1 && rule.onAllNodesWithText("¿Eliminar tu publicación?").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Eliminar").performClick()
        // A count of 0 waits until no node contains "mía".
        waitForText("mía", count = 0)
        rule.await { backend.call("GET", "/feed", user = ana).getJSONArray("posts").length() == 1 }
        // bob's menu must show "Información" and no "Eliminar" at all.
        rule.onNodeWithTag("post_menu_$theirs").performClick()
        rule.onNodeWithText("Información").assertExists()
        rule.onAllNodesWithText("Eliminar").assertCountEquals(0)
    }

    @Test
    fun aPublishedPhotoPostAppearsInTheFeed() {
        val vm = showFeed()
        // runOnIdle opens the composer after pending composition work has settled.
        rule.runOnIdle { vm.openComposer("POST") }
        rule.onNodeWithTag("composer_gallery_btn").performClick()
        // A 64-byte file is written to the cache to be the photo the gallery returns.
        val photo = File(rule.activity.cacheDir, "foto.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // Answers the gallery launch that the tap started with RESULT_OK and the file's Uri.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        rule.onNodeWithTag("composer_caption_input").performTextInput("Nueva foto")
        rule.onNodeWithTag("composer_publish_btn").performClick()
        // The sheet's closing marks the end of publishing; the caption must then show in the feed
        // and be the newest of ana's posts on the server.
        rule.await { rule.onAllNodesWithTag("post_composer_sheet").fetchSemanticsNodes().isEmpty() }
        waitForText("Nueva foto")
        assertEquals("Nueva foto", backend.call("GET", "/me/posts", user = ana).getJSONArray("posts").getJSONObject(0).getString("caption"))
    }
}
