/*
 * Drives the events screens under Robolectric against a TestBackend. Each test first seeds events,
 * RSVPs or follows through backend.call as a chosen user. It then signs ana in with open, composes
 * EventsApp and acts through test tags. EventsApp collects the WaijepViewModel's flows and
 * composes each dialog only while its flow holds a value, so every UI action goes through the same
 * vm the assertions read. Outcomes are checked on the vm and by reading the backend back. open
 * must run before anything touches vm. The scanner's callback is published through scan, so a test
 * can feed a code straight to it.
 */
package com.example.waijep.ui.events

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.TestUser
import com.example.await
import com.example.onCodeScanned
import com.example.createEventAndReport
import com.example.refreshTicketToken
import com.example.shown
import com.example.waijep.data.ApiClient
import com.example.waijep.data.AuthPreferenceManager
import com.example.waijep.data.WaijepRepository
import com.example.waijep.ui.AppIntent
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.components.QrTicketBottomSheet
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Runs on a 400 dp by 1600 dp configuration, which is the window every layout in these tests is
 * measured against.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class EventsScreenTest {
    @OptIn(ExperimentalTestApi::class) // effects on the main looper, as on a device
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own backend with ana and
     * bea already registered before its body runs.
     */
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    private val bea = backend.register("bea")
    /**
     * Assigned only in open; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var vm: WaijepViewModel
    /**
     * Replaced by the scanner dialog's onScanned whenever EventsApp composes with the scanner
     * open; until then it is a no-op, so calling it earlier does nothing.
     */
    private var scan: (String) -> Unit = {}

    @After fun tearDown() = backend.shutdown()

    /**
     * Waits until the tagged node is shown, for UI that appears only after an asynchronous load.
     */
    private fun shown(tag: String) = rule.await { rule.shown(tag) }
    /**
     * Adds title, is_private and invitees to body and returns the new event's id. Passing invite
     * makes the event private and lists only that user's handle; otherwise invitees is empty. For
     * example, event(bea, "Cena", invite = ana) sends is_private true with ana's handle. A
     * JSONObject passed as body keeps extra fields such as latitude and longitude.
     */
    private fun event(host: TestUser, title: String, invite: TestUser? = null, body: JSONObject = JSONObject()) = backend.call("POST", "/events",
        body.put("title", title).put("is_private", invite != null).put("invitees", JSONArray(listOfNotNull(invite?.handle))), host).getString("id")
    /**
     * RSVPs as the given user with an empty body.
     */
    private fun rsvp(id: String, user: TestUser) = backend.call("POST", "/events/$id/rsvp", JSONObject(), user)

    /** Signs ana in and places the events screens wired to the ViewModel as MainContent and WaijepApp do. */
    private fun open(repository: ((ApiClient) -> WaijepRepository)? = null) {
        // Sign-in comes before the ViewModel is built, so the ViewModel is created with ana
        // already signed in.
        backend.signIn(ana)
        // With a factory, one ApiClient is built and the same instance goes to both the repository
        // and the ViewModel; with no factory, the single-argument constructor is used.
        vm = repository?.let { make -> ApiClient(AuthPreferenceManager(ctx), ctx.cacheDir).let { WaijepViewModel(ctx, make(it), it) } }
            ?: WaijepViewModel(ctx)
        rule.setContent { EventsApp() }
        // Tests begin only after bootstrapping has finished.
        rule.await { !vm.isBootstrapping.value }
    }

    /**
     * Collects every flow the events UI needs and composes each dialog only while its flow is
     * non-null or true, so a close call on vm removes that dialog from the tree.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun EventsApp() {
        val context = LocalContext.current
        // The scope runs on Dispatchers.Main and is handed to onCodeScanned, so scan handling runs
        // on the main looper.
        val scope = rememberCoroutineScope { Dispatchers.Main }
        val events by vm.confirmedEvents.collectAsState()
        val viewingEventId by vm.viewingEventId.collectAsState()
        val userEventsFor by vm.userEventsFor.collectAsState()
        val isCreateEventOpen by vm.isCreateEventOpen.collectAsState()
        val ticketEvent by vm.selectedEventForTicket.collectAsState()
        val token by vm.activeQrToken.collectAsState()
        val connected by vm.isWsConnected.collectAsState()
        val isQrScannerOpen by vm.isQrScannerOpen.collectAsState()
        EventsScreen(
            events = events,
            onRsvpEvent = { vm.submitEvent(AppIntent.RsvpEvent(it)) },
            onOpenCreateEvent = { vm.submitEvent(AppIntent.StartPublicEventCreation) },
            onOpenDirectsPicker = { vm.submitEvent(AppIntent.StartPrivateEventCreation) },
            onOpenTicket = { vm.openTicketModal(it) },
            onOpenEvent = { vm.openEvent(it) }
        )
        // Shown while userEventsFor holds a handle; picking an event opens its detail.
        userEventsFor?.let { who ->
            UserEventsDialog("Eventos de $who", load = { vm.loadUserEvents(who) }, onDismiss = { vm.closeUserEvents() }, onEventClick = { vm.openEvent(it.id) })
        }
        // onUserClick closes the detail and the user-events list before opening the profile, which
        // is why viewingEventId is null after the organizer is tapped. onScanTickets also closes
        // the detail before opening the scanner for eid. Directions repeat the coordinates in the
        // geo URI: 4.6 and -74.08 give "geo:4.6,-74.08?q=4.6,-74.08".
        viewingEventId?.let { eid ->
            EventDetailDialog(
                eventId = eid,
                load = { vm.loadEventDetail(it) },
                setRsvp = { id, going -> vm.setRsvp(id, going) },
                onDismiss = { vm.closeEvent() },
                onUserClick = { vm.closeEvent(); vm.closeUserEvents(); vm.openUserProfile(it) },
                onDeleteEvent = { vm.deleteEvent(it) },
                onScanTickets = { vm.closeEvent(); vm.openQrScanner(eid) },
                onOpenDirections = { lat, lng -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng"))) },
                onShare = { vm.shareEvent(eid) }
            )
        }
        // Submitting goes through createEventAndReport with the vm and the composition's context.
        if (isCreateEventOpen) {
            CreateEventBottomSheet(onDismiss = { vm.closeCreateEventModal() }, onSubmit = { createEventAndReport(vm, context, it) }, loadFriends = vm::loadFriends, onSearch = vm::searchUsers)
        }
        ticketEvent?.let {
            // skipPartiallyExpanded = true opens the ticket sheet fully; token and connected are
            // passed in as they are collected.
            QrTicketBottomSheet(it, token, connected, rememberModalBottomSheetState(skipPartiallyExpanded = true), onDismiss = { vm.closeTicketModal() }, onRefresh = { refreshTicketToken(vm, context) })
        }
        if (isQrScannerOpen) {
            // Collected only while the scanner is open. Each recomposition wraps the current event
            // id in a fresh mutableStateOf for onCodeScanned.
            val scanningEventId by vm.scanningForEventId.collectAsState()
            val onScanned: (String) -> Unit = { onCodeScanned(context, scope, mutableStateOf(scanningEventId), vm, it) }
            // Publishes the callback so a test can call scan(token) without a camera.
            scan = onScanned
            QrScannerDialog(onDismiss = { vm.closeQrScanner() }, onScanned = onScanned)
        }
    }

    @Test
    fun eventsTabListsHostedGoingAndInvitedAndAcceptsAnInvitation() {
        val mine = event(ana, "Demo day")
        val going = event(bea, "Concierto").also { rsvp(it, ana) }
        val invited = event(bea, "Cena", invite = ana)
        open()
        rule.await { vm.confirmedEvents.value.size == 3 }
        rule.onNodeWithText("ORGANIZADOR").assertExists()
        rule.onNodeWithTag("event_ticket_$going").assertExists()
        rule.onNodeWithText("INVITACIÓN PENDIENTE").assertExists()
        rule.onNodeWithTag("event_rsvp_$invited").performClick()
        // The role change is read from the ViewModel's list; it is not a local toggle.
        rule.await { vm.confirmedEvents.value.single { it.id == invited }.role == "GOING" }
        rule.onNodeWithTag("event_ticket_$invited").assertExists()
        rule.onNodeWithTag("event_card_$mine").performClick()
        shown("event_scan_tickets_btn")
    }

    @Test
    fun publicEventWithoutAPinAndPrivateEventNotifyFollowersAndInvitees() {
        backend.call("POST", "/users/ana/follow", JSONObject(), bea)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open()
        rule.onNodeWithTag("create_public_event_button").performClick()
        rule.onNodeWithTag("create_event_title_input").performTextInput("Feria")
        rule.onNodeWithTag("create_event_use_location_btn").performClick()
        rule.onNodeWithTag("submit_create_event_button").performClick()
        rule.await { vm.confirmedEvents.value.any { it.title == "Feria" } }
        // single() also asserts that exactly one event exists at this point.
        assertNull(vm.confirmedEvents.value.single().latitude)
        rule.onNodeWithTag("create_private_event_button").performClick()
        rule.onNodeWithTag("create_event_title_input").performTextInput("Cena privada")
        rule.onNodeWithTag("event_privacy_switch").performClick()
        // The invitee list appears only after the privacy switch is toggled, so the test waits for
        // bea's row.
        shown("person_row_@bea")
        rule.onNodeWithTag("person_row_@bea").performClick()
        rule.onNodeWithTag("submit_create_event_button").performClick()
        rule.await { vm.confirmedEvents.value.size == 2 }
        // Only the first event in bea's list is read; it must be the private one, seen by bea as
        // INVITED.
        val seen = backend.call("GET", "/events", user = bea).getJSONArray("events").getJSONObject(0)
        assertEquals("Cena privada" to "INVITED", seen.getString("title") to seen.getString("role"))
        val notes = backend.call("GET", "/notifications", user = bea).getJSONArray("notifications")
        // Titles are compared as a set, so their order does not matter.
        assertEquals(setOf("Nuevo evento", "Invitación a evento"), List(notes.length()) { notes.getJSONObject(it).getString("title") }.toSet())
    }

    @Test
    fun guestAnswersAndCancelsThenOpensDirectionsShareAndTheOrganizer() {
        // The coordinates go in through body, so the directions button has a location to use.
        val id = event(bea, "Concierto", body = JSONObject().put("latitude", 4.6).put("longitude", -74.08))
        open()
        // Opens the detail directly from the vm, without going through the list card.
        vm.openEvent(id)
        shown("event_rsvp_btn")
        rule.onNodeWithTag("event_rsvp_btn").performClick()
        shown("event_cancel_btn")
        // Answering from the detail updates the vm's list, where the event is the only entry.
        assertEquals("GOING", vm.confirmedEvents.value.single().role)
        rule.onNodeWithTag("event_cancel_btn").performClick()
        shown("event_rsvp_btn")
        rule.onNodeWithTag("event_directions_btn").performClick()
        // nextStartedActivity removes the geo intent from the queue, so the share check below sees
        // only the next launch.
        assertEquals("geo:4.6,-74.08?q=4.6,-74.08", shadowOf(ctx).nextStartedActivity.dataString)
        rule.onNodeWithTag("event_share_btn").performClick()
        // The share launch is not immediate, so the test waits for it by peeking without consuming
        // it.
        rule.await { shadowOf(ctx).peekNextStartedActivity() != null }
        // The started intent is a chooser; the shared text is on the intent stored under
        // EXTRA_INTENT.
        val shared = shadowOf(ctx).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Concierto"))
        rule.onNodeWithText("Organiza: Bea").performClick()
        rule.await { vm.viewedProfile.value?.handle == "@bea" }
        assertNull(vm.viewingEventId.value)
    }

    @Test
    fun hostDeletesTheirEventFromItsDetail() {
        val id = event(ana, "Demo day")
        open()
        rule.await { vm.confirmedEvents.value.isNotEmpty() }
        rule.onNodeWithTag("event_card_$id").performClick()
        shown("event_delete_btn")
        rule.onNodeWithTag("event_delete_btn").performClick()
        rule.onNodeWithTag("event_delete_confirm_btn").performClick()
        rule.await { vm.viewingEventId.value == null && vm.confirmedEvents.value.isEmpty() }
        assertEquals(0, backend.call("GET", "/events", user = ana).getJSONArray("events").length())
    }

    @Test
    fun aUsersEventsListOpensTheChosenEvent() {
        event(bea, "Cena")
        val id = event(bea, "Concierto")
        open()
        vm.openUserEvents("@bea")
        rule.await { rule.onAllNodesWithText("Concierto").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Concierto").performClick()
        rule.await { vm.viewingEventId.value == id }
    }

    @Test
    fun ticketVaultShowsTheTokensQrCountsDownAndRenewsOnExpiryAndOnDemand() {
        val id = event(bea, "Concierto").also { rsvp(it, ana) }
        // The repository runs on the main looper, so idleFor moves the vault's 1 s countdown ticks forward.
        open { api -> WaijepRepository(api, CoroutineScope(SupervisorJob() + Dispatchers.Main)) }
        rule.await { vm.confirmedEvents.value.isNotEmpty() }
        rule.onNodeWithTag("event_ticket_$id").performClick()
        rule.await { vm.activeQrToken.value != null }
        val first = vm.activeQrToken.value!!
        rule.onNodeWithTag("dynamic_qr_canvas_box").assertExists()
        // The hash is shown with a leading "#".
        rule.onNodeWithTag("qr_ticket_hash").assertTextEquals("#" + first.hashSignature)
        rule.onNodeWithTag("qr_ticket_countdown").assertTextEquals("Se renueva en ${first.remainingSeconds} s")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Idling one second lowers the countdown by exactly one: if remainingSeconds was 30, the
        // text now reads 29.
        rule.onNodeWithTag("qr_ticket_countdown").assertTextEquals("Se renueva en ${first.remainingSeconds - 1} s")
        // Thirty more seconds run the first token past its expiry, so the vault fetches a new one
        // without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        rule.await { vm.activeQrToken.value!!.tokenCode != first.tokenCode }
        val second = vm.activeQrToken.value!!
        // A renewed token starts at 30 seconds.
        assertEquals(30, second.remainingSeconds)
        // A manual refresh must also produce a different token code.
        rule.onNodeWithTag("qr_ticket_refresh_button").performClick()
        rule.await { vm.activeQrToken.value!!.tokenCode != second.tokenCode }
    }

    @Test
    fun hostScansAGuestsTicketAcceptedOnceAndRefusedReusedOrExpired() {
        val id = event(ana, "Demo day").also { rsvp(it, bea) }
        val token = backend.call("GET", "/events/$id/qr-token", user = bea).getString("token")
        open()
        vm.openEvent(id)
        shown("event_scan_tickets_btn")
        rule.onNodeWithTag("event_scan_tickets_btn").performClick()
        shown("qr_scanner_dialog")
        // Confirms that the scanner was opened for this event's id before any code is fed to it.
        assertEquals(id, vm.scanningForEventId.value)
        scan(token)
        rule.await { ShadowToast.getTextOfLatestToast() == "✓ Bea registrado en el evento" }
        scan(token)
        rule.await { ShadowToast.getTextOfLatestToast() == "Código QR no válido" }
        // The new token is fetched before the server expires tokens, so it is already expired when
        // it is scanned.
        val late = backend.call("GET", "/events/$id/qr-token", user = bea).getString("token")
        backend.server.expireQrTokens()
        scan(late)
        rule.await { ShadowToast.getTextOfLatestToast() == "El código QR ha caducado" }
    }
}
