/*
 * These Robolectric Compose tests drive the notifications bottom sheet against an in-process
 * TestBackend. Each test seeds server state, often acting as bea, then calls open(), which builds
 * the view model, composes the sheet and opens it. Assertions use UI nodes, the view model's
 * StateFlows and ana's notification list read back from the server. Data created before open() is
 * already present once bootstrapping ends, while data created afterwards must arrive while the
 * sheet is open. The last two tests cover system notifications in the background and
 * handleNotificationClick routing for each target type.
 */
package com.example.waijep.ui.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.await
import com.example.waijep.data.AppState
import com.example.waijep.model.AppNotification
import com.example.waijep.model.NavigationTab
import com.example.waijep.model.NotificationTargetType
import com.example.waijep.ui.WaijepViewModel
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsBottomSheetTest {
    @OptIn(ExperimentalTestApi::class) // effects on the main looper, as on a device
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    /**
     * The application context is used both to build the view model and to reach Robolectric
     * shadows for permissions and the NotificationManager.
     */
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a new instance for each test, so every test gets its own backend with freshly
     * registered users, and tearDown shuts it down.
     */
    private val backend = TestBackend()
    /**
     * The value returned by register is passed as user to call(), which makes the request as that
     * account.
     */
    private val ana = backend.register("ana")
    private val bea = backend.register("bea")
    /**
     * vm is assigned only in open(), so a test that reads vm before calling open() fails with an
     * uninitialized-property error.
     */
    private lateinit var vm: WaijepViewModel

    @After fun tearDown() = backend.shutdown()

    /** Signs ana in and places NotificationsBottomSheet wired as WaijepApp does, then opens it. */
    private fun open() {
        // ana is signed in before the view model is constructed, and open() can run only once per
        // test because the compose rule accepts a single setContent.
        backend.signIn(ana)
        vm = WaijepViewModel(ctx)
        rule.setContent {
            val notifications by vm.notifications.collectAsState()
            val isNotificationsOpen by vm.isNotificationsOpen.collectAsState()
            // The sheet is in the tree only while isNotificationsOpen is true, so
            // closeNotifications removes it entirely.
            if (isNotificationsOpen) NotificationsBottomSheet(
                notifications = notifications,
                onDismiss = { vm.closeNotifications() },
                onOpen = { id -> notifications.firstOrNull { it.id == id }?.let { vm.handleNotificationClick(it) } },
                onMarkAll = { vm.markAllNotificationsAsRead() },
                onClear = { vm.clearAllNotifications() },
                onOpenItem = { app ->
                    if (app.kind == "follow_request") { vm.closeNotifications(); vm.openUserProfile(app.senderHandle) }
                    else vm.handleNotificationClick(app)
                }
            )
        }
        // openNotifications is called only after bootstrapping has finished.
        rule.await { !vm.isBootstrapping.value }
        vm.openNotifications()
    }

    /**
     * Bypasses the view model and returns ana's server-side notifications as JSONObjects, so read
     * and cleared state can be checked where it is stored.
     */
    private fun serverNotifications() = backend.call("GET", "/notifications", user = ana).getJSONArray("notifications")
        .let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * Creates a post owned by ana with the given kind, "POST" by default or "STORY", and returns
     * its id.
     */
    private fun post(kind: String = "POST") = backend.call("POST", "/posts", JSONObject().put("kind", kind).put("media_url", "http://x/p.jpg"), ana).getString("id")
    /**
     * bea creates a private event that invites ana, and the event id is returned.
     */
    private fun inviteAna() = backend.call("POST", "/events", JSONObject().put("title", "Cena").put("is_private", true)
        .put("invitees", JSONArray().put("ana")), bea).getString("id")

    @Test
    fun sheetShowsNotificationsAndUnreadCountAsTheyArrive() {
        // The follow exists before open(), so it is loaded at start and counts as 1 unread. The
        // like is sent after open(), so it must arrive live and raise the count to 2.
        backend.call("POST", "/users/ana/follow", JSONObject(), bea)
        val postId = post()
        open()
        rule.await { vm.notifications.value.size == 1 }
        rule.onNodeWithTag("notifications_unread").assertTextEquals("1 sin leer")
        backend.call("POST", "/posts/$postId/like", JSONObject(), bea)
        rule.await { vm.notifications.value.size == 2 }
        rule.onNodeWithTag("notifications_unread").assertTextEquals("2 sin leer")
        rule.onNodeWithText("A @bea le gustó", substring = true).assertExists()
    }

    @Test
    fun openingOneLandsOnItsTargetAndMarksItRead() {
        // The invite produces ana's only notification, and clicking it must set viewingEventId to
        // this event and close the sheet.
        val eventId = inviteAna()
        open()
        rule.await { vm.notifications.value.isNotEmpty() }
        val n = vm.notifications.value.first()
        rule.onNodeWithTag("notification_${n.id}").performClick()
        rule.await { vm.viewingEventId.value == eventId && !vm.isNotificationsOpen.value }
        // single() also asserts that exactly one notification exists on the server.
        rule.await { serverNotifications().single().getBoolean("is_read") }
    }

    @Test
    fun followRequestOpensTheSendersProfile() {
        // Because ana's account is private, bea's follow arrives as a follow request, which the
        // onOpenItem branch routes to bea's profile.
        backend.call("PUT", "/me/settings", JSONObject().put("is_private", true), ana)
        backend.call("POST", "/users/ana/follow", JSONObject(), bea)
        open()
        rule.await { vm.notifications.value.isNotEmpty() }
        rule.onNodeWithTag("notification_${vm.notifications.value.first().id}").performClick()
        rule.await { vm.viewedProfile.value?.handle == "@bea" }
    }

    @Test
    fun markAllRead() {
        backend.call("POST", "/users/ana/follow", JSONObject(), bea)
        inviteAna()
        open()
        rule.await { vm.notifications.value.size == 2 }
        rule.onNodeWithTag("notifications_mark_all").performClick()
        // The label is checked at once, without waiting, while the server's read flags are polled.
        rule.onNodeWithTag("notifications_unread").assertTextEquals("Todo al día")
        rule.await { serverNotifications().all { it.getBoolean("is_read") } }
    }

    @Test
    fun clearEmptiesTheList() {
        inviteAna()
        open()
        rule.await { vm.notifications.value.isNotEmpty() }
        rule.onNodeWithTag("notifications_clear").performClick()
        // The empty-state text is asserted without waiting, while the server-side deletion is
        // polled.
        rule.onNodeWithText("No tienes notificaciones.").assertExists()
        rule.await { serverNotifications().isEmpty() }
    }

    @Test
    fun messageAndEventRaiseSystemNotificationsInBackground() {
        // Granting POST_NOTIFICATIONS and marking the app as not in the foreground puts the events
        // that follow into the background path.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppState.isForeground = false
        open()
        val conv = backend.call("POST", "/conversations/direct", JSONObject().put("handle", "ana"), bea).getString("id")
        backend.call("POST", "/conversations/$conv/messages", JSONObject().put("body", "hola"), bea)
        inviteAna()
        val manager = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        rule.await { manager.allNotifications.size == 2 }
        // The message notification is looked up by the conversation id plus 1000000, so
        // conversation "5" gives id 1000005. toInt throws if the id is not numeric.
        val message = manager.getNotification(conv.toInt() + 1000000)
        assertEquals("messages", message.channelId)
        assertTrue(manager.allNotifications.any { it.channelId == "events" })
    }

    @Test
    fun routingByTargetType() {
        val postId = post()
        val storyId = post("STORY")
        open()
        // Builds a notification that has only target fields set and calls handleNotificationClick
        // directly, without going through the sheet.
        fun route(type: NotificationTargetType, target: String? = null) =
            vm.handleNotificationClick(AppNotification("", "", "", "", targetType = type, targetId = target))
        route(NotificationTargetType.SECURITY_SYSTEM)
        assertEquals(NavigationTab.FEED, vm.currentTab.value)
        assertNull(vm.activeMediaViewer.value)
        // STORY_PROFILE with a post id switches to the profile tab and opens that post in the
        // media viewer. The viewer is closed before the next route.
        route(NotificationTargetType.STORY_PROFILE, postId)
        assertEquals(NavigationTab.PROFILE, vm.currentTab.value)
        assertEquals(postId, vm.activeMediaViewer.value?.id)
        vm.closeMediaViewer()
        route(NotificationTargetType.POST)
        assertEquals(NavigationTab.FEED, vm.currentTab.value)
        route(NotificationTargetType.PROFILE)
        assertEquals(NavigationTab.PROFILE, vm.currentTab.value)
        // The EVENT target id is set synchronously and is not checked against any existing event.
        route(NotificationTargetType.EVENT, "7")
        assertEquals("7", vm.viewingEventId.value)
        route(NotificationTargetType.POST, postId)
        // Opening a post by id completes asynchronously, so the viewer is awaited instead of
        // asserted directly.
        rule.await { vm.activeMediaViewer.value?.id == postId }
        route(NotificationTargetType.STORY, storyId)
        rule.await { vm.viewingStories.value?.items?.any { it.id == storyId } == true }
    }
}
