/*
 * These Robolectric Compose tests cover the signed-in user's own profile screen, together with the
 * profile editor sheet and the media viewer, against a TestBackend. showProfile seeds a bio and
 * one post for yo, signs in, composes the screen and waits until the post's grid tile is shown.
 * The tests then check the share intent, commenting, liking and deleting through the viewer, and
 * editing the profile with an avatar returned by a simulated picker result. State is verified both
 * through the view model and by reading it back from the backend.
 */
package com.example.waijep.ui.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.await
import com.example.shown
import com.example.waijep.ui.AppIntent
import com.example.waijep.ui.WaijepViewModel
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Config qualifiers fix the emulated screen to 411 by 891 dp.
 */
@OptIn(ExperimentalMaterial3Api::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OwnProfileTest {
    /**
     * An activity-backed rule provides rule.activity, which the tests shadow to capture started
     * intents and to deliver an activity result.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    /**
     * yo is the signed-in profile owner, and ana only comments on yo's post.
     */
    private val yo = backend.register("yo")
    private lateinit var vm: WaijepViewModel

    @After fun stop() = backend.shutdown()

    /**
     * Reads yo's profile straight from the backend.
     */
    private fun me() = backend.call("GET", "/me", user = yo)

    /**
     * The post is created lazily on first access. showProfile touches it before sign-in, and every
     * test then reuses the same id.
     */
    private val post by lazy {
        backend.call("POST", "/posts", JSONObject().put("kind", "POST").put("media_url", "http://127.0.0.1/p.png"), yo).getString("id")
    }

    /** The profile tab with the editor and the media viewer, wired as MainContent and WaijepApp do. */
    @Before
    fun showProfile() {
        backend.call("PATCH", "/me", JSONObject().put("bio", "Fotógrafa"), yo)
        post
        // The bio and the post are stored before sign-in, and the view model is built after it.
        backend.signIn(yo)
        vm = WaijepViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent {
            val profile by vm.userProfile.collectAsState()
            val isProfileEditorOpen by vm.isProfileEditorOpen.collectAsState()
            val activeMediaViewer by vm.activeMediaViewer.collectAsState()
            val boardComments by vm.boardComments.collectAsState()
            val context = LocalContext.current
            ProfileScreen(
                profile = profile,
                onEditProfileClick = { vm.submitEvent(AppIntent.StartProfileEdit) },
                onShareProfileClick = {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, profile.fullName)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, null))
                },
                onMediaClick = { item -> vm.submitEvent(AppIntent.OpenGridMedia(item)) },
            )
            // The editor sheet is composed only while the view model reports it open.
            if (isProfileEditorOpen) {
                ProfileEditorBottomSheet(
                    userProfile = profile,
                    onDismiss = { vm.closeProfileEditor() },
                    onSaveProfile = { name, handle, bio, avatarUrl -> vm.updateProfile(name, handle, bio, avatarUrl) },
                    onAvatarPicked = { uri, done -> vm.uploadAvatar(uri, done) },
                )
            }
            activeMediaViewer?.let { viewerItem ->
                val item = profile.boardItems.firstOrNull { it.id == viewerItem.id } ?: viewerItem
                MediaViewerDialog(
                    item = item,
                    comments = boardComments[item.id] ?: emptyList(),
                    profile = profile,
                    onDismiss = { vm.closeMediaViewer() },
                    onSend = { text -> vm.addBoardComment(item.id, text) },
                    onEdit = { commentId, text -> vm.editBoardComment(commentId, text) },
                    onDelete = { vm.deletePost(item.id); vm.closeMediaViewer() },
                    onLike = { vm.toggleBoardItemLike(item.id) },
                )
            }
        }
        // Every test starts only after the grid tile for the seeded post is displayed.
        rule.await { rule.shown("grid_media_item_$post") }
    }

    @Test
    fun myProfileShowsMyDataAndIsShared() {
        rule.onNodeWithTag("profile_bio_text").assertTextEquals("Fotógrafa")
        rule.onNodeWithTag("share_profile_button").performClick()
        // The started activity is the chooser, and its EXTRA_INTENT carries the original share
        // intent with the text.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals("Yo", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aGridItemOpensWithItsCommentsAndIsCommentedLikedAndDeleted() {
        // ana's comment exists before the viewer opens, so it must be fetched on open. The wait
        // covers both the comment and the viewer being shown.
        backend.call("POST", "/posts/$post/comments", JSONObject().put("body", "¡Genial!"), ana)
        rule.onNodeWithTag("grid_media_item_$post").performClick()
        rule.await { vm.boardComments.value[post]?.any { it.content == "¡Genial!" } == true && rule.shown("media_viewer") }
        rule.onNodeWithTag("media_comment_input").performTextInput("Gracias")
        rule.onNodeWithTag("media_comment_send_btn").performClick()
        rule.onNodeWithTag("media_viewer_like_btn").performClick()
        // comments_count of 2 means ana's comment plus "Gracias" were both stored, and is_liked
        // confirms the like click.
        rule.await { backend.call("GET", "/posts/$post", user = yo).let { it.getBoolean("is_liked") && it.getInt("comments_count") == 2 } }
        // Deletion needs a second confirming click. The test then waits for the viewer to close
        // and for the backend to report no posts.
        rule.onNodeWithTag("media_viewer_delete_btn").performClick()
        rule.onNodeWithTag("media_viewer_delete_confirm_btn").performClick()
        rule.await { vm.activeMediaViewer.value == null && backend.call("GET", "/me/posts", user = yo).getJSONArray("posts").length() == 0 }
    }

    @Test
    fun editingSavesNameHandleBioAndAnUploadedAvatar() {
        rule.onNodeWithTag("edit_profile_button").performClick()
        // The gallery button starts an activity for a result. The test answers that pending intent
        // with RESULT_OK and the Uri of a file it writes with fixed bytes.
        rule.onNodeWithTag("avatar_gallery_btn").performClick()
        val picked = File(rule.activity.cacheDir, "a.png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
        }
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The upload is awaited before the text fields are edited, so the avatar URL is already
        // set when the profile is saved.
        rule.await { vm.userProfile.value.avatarUrl.isNotBlank() }
        // performTextReplacement overwrites whatever the editor fields already contain rather than
        // appending to it.
        rule.onNodeWithTag("edit_profile_name_input").performTextReplacement("Yolanda")
        rule.onNodeWithTag("edit_profile_handle_input").performTextReplacement("yoli")
        rule.onNodeWithTag("edit_profile_bio_input").performTextReplacement("Viajera")
        rule.onNodeWithTag("save_profile_button").performClick()
        // Saving is asynchronous, so the stored name, handle and bio are polled on the server.
        rule.await {
            me().let { it.getString("full_name") == "Yolanda" && it.getString("handle") == "yoli" && it.getString("bio") == "Viajera" }
        }
        // The avatar URL set by the upload must still be present on the server after the save.
        assertTrue(me().getString("avatar_url").isNotBlank())
    }
}
