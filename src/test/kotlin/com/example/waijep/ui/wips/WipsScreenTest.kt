/*
 * Tests the wips screen composed as in the app, together with its share and comments sheets, on a
 * real WaijepViewModel signed in as ana over a TestBackend. bob's post is created when the test
 * instance is built; showWips selects the wips tab and waits for that post's tile. Tests then
 * click its like, follow, comment, share and author controls or pinch it, and check the backend or
 * the ViewModel. The share target lives in local Compose state, while comments open through an
 * AppIntent and close through the ViewModel.
 */
package com.example.waijep.ui.wips

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.await
import com.example.waijep.model.FeedPost
import com.example.waijep.model.NavigationTab
import com.example.waijep.ui.AppIntent
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.feed.CommentsBottomSheet
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WipsScreenTest {
    @OptIn(ExperimentalTestApi::class) // effects on the main looper, as on a device
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    private val bob = backend.register("bob")
    /**
     * bob posts one wip at construction; its id forms every tag the tests click.
     */
    private val id = backend.call("POST", "/posts", JSONObject().put("media_url", "http://x/wip.jpg").put("caption", "mi wip"), bob)
        .getString("id")

    @After fun tearDown() = backend.shutdown()

    /** MainContent's WIPS branch with WaijepApp's share and comments sheets, on the real ViewModel signed in as ana. */
    private fun showWips(): WaijepViewModel {
        backend.signIn(ana)
        val vm = WaijepViewModel(ApplicationProvider.getApplicationContext())
        // The WIPS tab is selected before composing, ahead of the wait for bob's tile.
        vm.selectTab(NavigationTab.WIPS)
        rule.setContent {
            val wips by vm.wips.collectAsState()
            val directs by vm.directs.collectAsState()
            val groups by vm.groups.collectAsState()
            val commentsPost by vm.activeCommentsPost.collectAsState()
            val profile by vm.userProfile.collectAsState()
            // The post being shared is screen state, not ViewModel state; null hides the share
            // sheet.
            var sharingPost by remember { mutableStateOf<FeedPost?>(null) }
            WipsScreen(
                posts = wips,
                onFollow = { vm.followAuthor(it.authorHandle, true) },
                onLike = { vm.toggleLike(it) },
                onShare = { sharingPost = it },
                onComment = { vm.submitEvent(AppIntent.ShowComments(it)) },
                onAuthorClick = { vm.openUserProfile(it) }
            )
            // Directs and groups are merged into one target list, most recent first by lastAtMs.
            sharingPost?.let { post ->
                ShareSheet("/p/${post.id}", (directs + groups).sortedByDescending { it.lastAtMs }, onSend = { conv -> vm.sharePost(conv.id, post.id) }, onDismiss = { sharingPost = null })
            }
            commentsPost?.let { CommentsBottomSheet(it, emptyList(), profile, onDismiss = { vm.closeComments() }, onSend = {}) }
        }
        waitForTag("wip_$id")
        return vm
    }

    /**
     * Waits until a node with the tag exists, or with present false until none does.
     */
    private fun waitForTag(tag: String, present: Boolean = true) = rule.await {
        rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun aWipIsLikedAndFollowedAndOpensItsCommentsAndAuthor() {
        val vm = showWips()
        rule.onNodeWithTag("wip_like_$id").performClick()
        rule.await { backend.call("GET", "/posts/$id", user = ana).getBoolean("is_liked") }
        // The like count on screen becomes 1.
        rule.onNodeWithText("1").assertExists()
        rule.onNodeWithTag("wip_follow_$id").performClick()
        // The follow button goes away once bob is followed.
        waitForTag("wip_follow_$id", present = false)
        rule.await { backend.call("GET", "/users/bob", user = ana).getString("follow_state") == "FOLLOWING" }
        rule.onNodeWithTag("wip_comment_$id").performClick()
        waitForTag("comments_sheet")
        // The comments sheet is closed through the ViewModel before the author name is tapped.
        rule.runOnIdle { vm.closeComments() }
        rule.onNodeWithText("@bob").performClick()
        rule.await { vm.viewedProfile.value?.handle == "@bob" }
    }

    @Test
    fun sharingAWipSendsItIntoAChat() {
        // ana opens a direct conversation with bob so it is offered as a share target.
        val conv = backend.call("POST", "/conversations/direct", JSONObject().put("handle", "bob"), ana).getString("id")
        showWips()
        rule.onNodeWithTag("wip_share_$id").performClick()
        waitForTag("share_send_$conv")
        rule.onNodeWithTag("share_send_$conv").performClick()
        rule.onNodeWithText("Enviado").assertExists()
        val messages = { backend.call("GET", "/conversations/$conv/messages", user = bob).getJSONArray("messages") }
        rule.await { messages().length() == 1 }
        // The message bob receives carries the shared post's id.
        assertEquals(id, messages().getJSONObject(0).getJSONObject("shared_post").getString("id"))
    }

    @Test
    fun aPinchZoomsTheWipAndHidesItsButtons() {
        showWips()
        rule.onNodeWithTag("wip_$id").performTouchInput {
            // Two fingers move from 60 px to 300 px on either side of the center over 400 ms,
            // spreading apart.
            pinch(center - Offset(60f, 0f), center - Offset(300f, 0f), center + Offset(60f, 0f), center + Offset(300f, 0f), 400)
        }
        // Zooming in hides the like button along with the rest of the chrome.
        waitForTag("wip_like_$id", present = false)
    }
}
