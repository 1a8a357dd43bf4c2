/*
 * Tests the chat screens under Robolectric against a TestBackend. RecordingShadow makes
 * MediaRecorder leave a file, and Picker answers every activity-result launch with picked, so
 * voice and image sends run without hardware. open signs ana in, builds a WaijepViewModel and
 * composes Chats inside Picker. It then waits until bootstrapping is over and the chat socket
 * reports connected. Helpers act as bea over HTTP, and online opens a user's socket to make them
 * present. until drives the compose clock and the main looper, and every check reads the vm's
 * flows, the screen, or the backend.
 */
package com.example.waijep.ui.messaging

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.TestUser
import com.example.waijep.model.AppUser
import com.example.waijep.model.ConversationItem
import com.example.waijep.ui.WaijepViewModel
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONArray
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The recorder shadow writes no file; this one leaves a few bytes where the app records. */
@Implements(MediaRecorder::class)
class RecordingShadow : ShadowMediaRecorder() {
    /**
     * The parent shadow records the path, and three bytes are then written there so the recording
     * has a file on disk.
     */
    @Implementation
    override fun setOutputFile(path: String) {
        super.setOutputFile(path)
        File(path).writeBytes(byteArrayOf(1, 2, 3))
    }
}

/**
 * Registers RecordingShadow for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadow::class])
class ChatScreensTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    private val bea = backend.register("bea")
    private lateinit var vm: WaijepViewModel
    /**
     * Returned by every picker launch; while null, launches deliver a null result.
     */
    private var picked: Uri? = null

    @After fun tearDown() = backend.shutdown()

    /** Waits for [check] while the test clock and the main looper run (debounces, viewModelScope work). */
    private fun until(check: () -> Boolean) {
        // Ten seconds of wall-clock time, after which check throws IllegalStateException with the
        // message below.
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "no llegó a cumplirse" }
            // Moves the compose clock 50 ms, which is what lets debounced work fire.
            rule.mainClock.advanceTimeBy(50)
            // Runs whatever is queued on the main looper, including viewModelScope work.
            shadowOf(Looper.getMainLooper()).idle()
            // Gives real time to work running on other threads before the condition is tested
            // again.
            Thread.sleep(20)
        }
    }
    /**
     * Searches the unmerged tree, so tags on inner nodes such as badges and status icons can be
     * found on their own.
     */
    private fun tag(t: String) = rule.onNodeWithTag(t, useUnmergedTree = true)
    /**
     * A check that returns false instead of throwing, for use inside until.
     */
    private fun has(t: String) = rule.onAllNodesWithTag(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Only POST sends a body; for any other method the body is null. For example, call(ana, "GET",
     * "/conversations") sends none.
     */
    private fun call(user: TestUser, method: String, path: String, body: JSONObject? = JSONObject()) =
        backend.call(method, path, body.takeIf { method == "POST" }, user)
    /**
     * Opens or fetches a direct conversation with the handle as the sender, and returns its id.
     */
    private fun direct(from: TestUser, to: String) =
        call(from, "POST", "/conversations/direct", JSONObject().put("handle", to)).getString("id")
    /**
     * Returns the server's id for the new message.
     */
    private fun send(from: TestUser, conv: String, text: String) =
        call(from, "POST", "/conversations/$conv/messages", JSONObject().put("content", text)).getString("id")
    /** [user]'s other device: an open socket makes them online and takes deliveries. */
    private fun online(user: TestUser) = OkHttpClient().newWebSocket(Request.Builder()
        .url(backend.server.endpoint.replaceFirst("http", "ws") + "/api/v1/ws/chat?token=${user.token}").build(), object : WebSocketListener() {})
    /**
     * Turns the messages array into a list in the order the server returns it.
     */
    private fun messages(user: TestUser, conv: String) = call(user, "GET", "/conversations/$conv/messages")
        .getJSONArray("messages").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Signs ana in and places the chat screens wired as MainContent and WaijepApp do. */
    private fun open(dialog: String? = null) {
        backend.signIn(ana)
        vm = WaijepViewModel(ctx)
        rule.setContent { Picker { Chats(vm, dialog) } }
        // Waits for the chat socket as well as the bootstrap, so live events sent after open reach
        // the vm.
        until { !vm.isBootstrapping.value && vm.isChatConnected.value }
    }

    private fun openChat(conv: String) {
        // The row is tapped only once the conversation is in directs or groups.
        until { (vm.directs.value + vm.groups.value).any { it.id == conv } }
        rule.onNodeWithTag("conversation_row_$conv").performClick()
        // An entry in the map, even an empty list, means the chat's messages have loaded.
        until { vm.activeChatMessages.value[conv] != null }
    }

    /** Answers every launched picker at once with [picked], as the system picker would. */
    @Composable
    private fun Picker(content: @Composable () -> Unit) {
        // remember keeps one owner and registry across recompositions, so pending launch codes
        // stay valid.
        val owner = remember {
            object : ActivityResultRegistryOwner {
                override val activityResultRegistry = object : ActivityResultRegistry() {
                    override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                        // Dispatches picked as the launch's output at once, without going through
                        // the contract's result parsing.
                        dispatchResult(code, picked)
                    }
                }
            }
        }
        // Every rememberLauncherForActivityResult inside content registers with this registry.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content)
    }

    /** MainContent's chat branches and WaijepApp's chat dialogs, wired to [vm] as MainActivity.kt does. */
    @Composable
    private fun Chats(vm: WaijepViewModel, dialog: String?) {
        val active by vm.activeConversation.collectAsState()
        val viewing by vm.viewingContactProfile.collectAsState()
        val directs by vm.directs.collectAsState()
        val groups by vm.groups.collectAsState()
        val chatMessages by vm.activeChatMessages.collectAsState()
        val smsOpen by vm.isSmsDispatcherOpen.collectAsState()
        val phone by vm.phoneNumberInput.collectAsState()
        val sentSms by vm.sentSmsList.collectAsState()
        // members feeds the group profile, and membersVersion is bumped to reload it.
        // addMembersFor names the group whose add dialog is open. shown starts as the dialog
        // argument.
        var members by remember { mutableStateOf(emptyList<AppUser>()) }
        var membersVersion by remember { mutableStateOf(0) }
        var addMembersFor by remember { mutableStateOf<ConversationItem?>(null) }
        var shown by remember { mutableStateOf(dialog) }
        // Prefers the copy in directs or groups, so unread counts, online status and renames show
        // in an open chat. It falls back to the stored value when the conversation is not in those
        // lists.
        val conv = active?.let { a -> (directs + groups).firstOrNull { it.id == a.id } ?: a }
        val contact = viewing?.let { v -> (directs + groups).firstOrNull { it.id == v.id } ?: v }
        when {
            // A contact profile is drawn instead of an open chat, and an open chat instead of the
            // list. The list puts directs and groups together, newest lastAtMs first.
            contact != null -> {
                ContactProfileScreen(
                    conversation = contact,
                    onBack = vm::closeContactProfile,
                    onBlockUser = vm::blockContact,
                    onReportUser = { vm.reportConversation(contact) },
                    onAddMembers = { addMembersFor = contact },
                    members = members,
                    onRemoveMember = { member -> vm.removeMemberFromGroup(contact.id, member) { if (it) membersVersion++ } },
                    onToggleFollow = { vm.toggleFollow(contact) },
                )
                // Keyed on the id and on membersVersion, so each successful add or remove
                // relaunches the effect and reloads members; a direct chat gets an empty list.
                LaunchedEffect(contact.id, membersVersion) {
                    members = if (contact.isGroup) vm.loadGroupMembers(contact.id) else emptyList()
                }
            }
            conv != null -> {
                val messages = chatMessages[conv.id] ?: emptyList()
                // Deletion looks the id up in the messages shown, so an unknown id does nothing;
                // opening media does nothing.
                RealtimeChatScreen(
                    conversation = conv,
                    messages = messages,
                    onBack = vm::closeConversation,
                    onSendMessage = { text, replyTo -> vm.sendMessage(conv.id, text, conv.name, replyTo) },
                    onToggleReaction = { message -> vm.toggleMessageReaction(conv, message) },
                    onDeleteMessage = { messageId -> messages.find { it.id == messageId }?.let { vm.deleteMessage(conv.id, it) } },
                    onOpenMedia = {},
                    onSendImage = { uri -> vm.sendImageMessage(conv, uri) },
                    onSendVoice = { file, durationMs -> vm.sendVoice(conv.id, file, durationMs) },
                    onProfileClick = { vm.openContactProfile(conv) },
                    onSendSticker = { emoji -> vm.sendSticker(conv.id, emoji) }
                )
            }
            else -> MessagingListScreen(
                title = "Chats",
                subtitle = "Directos y grupos",
                items = (directs + groups).sortedByDescending { it.lastAtMs },
                onOpenChat = vm::openConversation,
                onStartNewChat = {},
                fabLabel = "Nuevo chat"
            )
        }
        // Only "direct" and "group" compose a dialog; picking or creating clears shown, which
        // closes it.
        when (shown) {
            "direct" -> NewDirectChatDialog(
                onDismiss = { shown = null },
                onSearch = vm::searchUsers,
                onPick = { user -> vm.startDirectChat(user.handle); shown = null },
                onPickPhone = { p -> vm.setPhoneNumberInput(p); vm.openDirectChatWithPhone(); shown = null }
            )
            "group" -> NewGroupDialog(
                onDismiss = { shown = null },
                loadFriends = vm::loadFriends,
                onSearch = vm::searchUsers,
                onCreate = { name, ids -> vm.createGroup(name, ids); shown = null }
            )
        }
        // After a successful add, the callback bumps membersVersion to reload the member list and
        // closes the dialog.
        addMembersFor?.let { group ->
            AddMembersDialog(
                onDismiss = { addMembersFor = null },
                loadMembers = { vm.loadGroupMembers(group.id) },
                loadFriends = vm::loadFriends,
                onSearch = vm::searchUsers,
                onAdd = { ids -> vm.addGroupMembers(group.id, ids) { membersVersion++; addMembersFor = null } }
            )
        }
        // The SMS sheet follows the vm's flag; the phone field is the same phoneNumberInput that
        // picking a phone number sets.
        if (smsOpen) SmsDispatcherSheet(
            phoneNumber = phone,
            onPhoneNumberChange = vm::setPhoneNumberInput,
            sentSms = sentSms,
            onSend = { p, name, text -> vm.sendSms(p, name, text) },
            onDismiss = { vm.closeSmsDispatcher() }
        )
    }

    @Test
    fun chatListShowsDirectsAndGroupsNewestFirstWithUnreadBadges() {
        val dm = direct(bea, "ana")
        send(bea, dm, "Hola")
        send(bea, dm, "¿Estás?")
        val group = call(bea, "POST", "/conversations/group", JSONObject().put("name", "Equipo").put("members", JSONArray().put("ana"))).getString("id")
        send(bea, group, "Bienvenida")
        open()
        until { vm.directs.value.isNotEmpty() && vm.groups.value.isNotEmpty() }
        tag("unread_badge_$dm").assertTextEquals("2")
        tag("unread_badge_$group").assertTextEquals("1")
        val top = { id: String -> rule.onNodeWithTag("conversation_row_$id").getBoundsInRoot().top }
        assertTrue(top(group) < top(dm))
    }

    @Test
    fun openingAConversationLoadsItsMessagesAndMarksItRead() {
        val dm = direct(bea, "ana")
        send(bea, dm, "Hola Ana")
        open()
        openChat(dm)
        rule.onNodeWithText("Hola Ana").assertIsDisplayed()
        assertEquals(0, vm.directs.value.single().unreadCount)
        until { call(ana, "GET", "/conversations").getJSONArray("conversations").getJSONObject(0).getInt("unread_count") == 0 }
    }

    @Test
    fun aTextIsSentAlsoAsAReply() {
        val dm = direct(bea, "ana")
        val hola = send(bea, dm, "Hola Ana")
        open()
        openChat(dm)
        rule.onNodeWithTag("message_$hola").performTouchInput { longClick() }
        rule.onNodeWithTag("message_reply").performClick()
        rule.onNodeWithTag("chat_input").performTextInput("¡Hola Bea!")
        rule.onNodeWithTag("chat_send_button").performClick()
        until { messages(bea, dm).any { it.getString("body") == "¡Hola Bea!" } }
        assertEquals(hola, messages(bea, dm).last().getJSONObject("reply_to").getString("id"))
        rule.onNodeWithText("¡Hola Bea!").assertIsDisplayed()
    }

    @Test
    fun aMessageArrivesLiveAndRaisesASystemNotificationInTheBackground() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dm = direct(bea, "ana")
        open()
        until { vm.directs.value.isNotEmpty() }
        send(bea, dm, "¿Cenamos?")
        until { vm.directs.value.single().unreadCount == 1 }
        tag("unread_badge_$dm").assertTextEquals("1")
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bea" to "¿Cenamos?", posted.extras.getString("android.title") to posted.extras.getString("android.text"))
    }

    @Test
    fun anOpenChatFollowsPresenceAndDeletionsFromTheSocket() {
        val dm = direct(bea, "ana")
        open()
        openChat(dm)
        val beaSocket = online(bea)
        until { vm.directs.value.single().isOnline }
        tag("chat_status").assertTextEquals("En línea")
        val hola = send(bea, dm, "Hola")
        until { vm.activeChatMessages.value[dm]!!.any { it.id == hola } }
        call(bea, "POST", "/messages/$hola/delete")
        until { vm.activeChatMessages.value[dm]!!.single().isDeleted }
        rule.onNodeWithTag("message_$hola").assertTextContains("🚫 Mensaje eliminado")
        beaSocket.cancel()
    }

    @Test
    fun aVoiceNoteIsRecordedAndSent() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val dm = direct(bea, "ana")
        open()
        openChat(dm)
        rule.onNodeWithTag("chat_send_button").performClick()
        rule.onNodeWithTag("send_voice_button").performClick()
        until { messages(bea, dm).any { it.getString("audio_url").isNotEmpty() } }
        val voice = messages(bea, dm).single().getString("id")
        until { vm.activeChatMessages.value[dm]!!.any { it.id == voice } }
        tag("voice_bubble_$voice").assertExists()
    }

    @Test
    fun aStickerIsPickedAndSent() {
        val dm = direct(bea, "ana")
        open()
        openChat(dm)
        rule.onNodeWithTag("sticker_button").performClick()
        rule.onNodeWithText("😎").performClick()
        until { messages(bea, dm).any { it.getString("sticker") == "😎" } }
        rule.onNodeWithTag("sticker_sheet").assertDoesNotExist()
    }

    @Test
    fun anImageIsPickedUploadedAndSent() {
        val dm = direct(bea, "ana")
        picked = Uri.fromFile(File(ctx.cacheDir, "foto.png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        open()
        openChat(dm)
        rule.onNodeWithTag("image_button").performClick()
        until { messages(bea, dm).any { it.optString("image_url").startsWith("http") } }
    }

    @Test
    fun aDoubleTapReactsToAMessage() {
        val dm = direct(bea, "ana")
        val hola = send(bea, dm, "Hola")
        open()
        openChat(dm)
        rule.onNodeWithTag("message_$hola").performTouchInput { doubleClick() }
        until { messages(bea, dm).single().optJSONArray("reactions")?.length() == 1 }
        tag("message_reactions_$hola").assertTextEquals("❤️ 1")
    }

    @Test
    fun ownMessageIsDeletedForEveryone() {
        val dm = direct(bea, "ana")
        val hola = send(bea, dm, "Hola")
        open()
        openChat(dm)
        rule.onNodeWithTag("chat_input").performTextInput("Me equivoqué")
        rule.onNodeWithTag("chat_send_button").performClick()
        until { vm.activeChatMessages.value[dm]!!.none { it.id.startsWith("local_") } && vm.activeChatMessages.value[dm]!!.size == 2 }
        val mine = vm.activeChatMessages.value[dm]!!.single { it.isFromMe }.id
        rule.onNodeWithTag("message_$hola").performTouchInput { longClick() }
        rule.onNodeWithTag("message_delete").assertDoesNotExist()
        rule.onNodeWithTag("message_reply").performClick()
        rule.onNodeWithTag("message_$mine").performTouchInput { longClick() }
        rule.onNodeWithTag("message_delete").performClick()
        until { messages(bea, dm).single { it.getString("id") == mine }.getBoolean("deleted") }
        rule.onNodeWithTag("message_$mine").assertTextContains("🚫 Mensaje eliminado")
    }

    @Test
    fun aDirectChatStartsFromAUserSearch() {
        // Opens with the direct-chat dialog already shown.
        open("direct")
        rule.onNodeWithTag("new_chat_search_input").performTextInput("bea")
        until { has("new_chat_result_@bea") }
        rule.onNodeWithTag("new_chat_result_@bea").performClick()
        until { vm.activeConversation.value != null }
        rule.onNodeWithTag("chat_header").assertTextContains("Bea")
        // bea must see exactly one conversation, the one the search created.
        assertEquals(1, call(bea, "GET", "/conversations").getJSONArray("conversations").length())
    }

    @Test
    fun aPhoneNumberOpensTheSmsDispatcherAndTheSentSmsIsListed() {
        open("direct")
        // Typing a phone number offers a phone entry instead of a user. Picking it carries the
        // number into the SMS sheet.
        rule.onNodeWithTag("new_chat_search_input").performTextInput("+34600111222")
        rule.onNodeWithTag("new_chat_phone").performClick()
        rule.onNodeWithTag("sms_phone_input").assertTextContains("+34600111222")
        rule.onNodeWithTag("sms_name_input").performTextInput("Mamá")
        rule.onNodeWithTag("sms_text_input").performTextInput("Llego a las 8")
        rule.onNodeWithTag("sms_send_button").performClick()
        until { call(ana, "GET", "/sms").getJSONArray("sms").length() == 1 }
        // The row is found by the id of the first entry in sentSmsList, after the server has
        // stored the SMS.
        until { has("sms_row_${vm.sentSmsList.value.first().id}") }
        rule.onNodeWithText("Llego a las 8").assertExists()
        assertEquals("+34600111222", call(ana, "GET", "/sms").getJSONArray("sms").getJSONObject(0).getString("phone"))
    }

    @Test
    fun aGroupIsCreatedWithAFriend() {
        // ana follows bea first, so bea is offered as a friend without searching.
        call(ana, "POST", "/users/bea/follow")
        open("group")
        rule.onNodeWithTag("new_group_name_input").performTextInput("Equipo")
        until { has("person_row_@bea") }
        rule.onNodeWithTag("person_row_@bea").performClick()
        rule.onNodeWithText("Crear").performClick()
        until { vm.activeConversation.value?.isGroup == true }
        rule.onNodeWithTag("chat_header").assertTextContains("Equipo")
        assertEquals("Equipo", call(bea, "GET", "/conversations").getJSONArray("conversations").getJSONObject(0).getString("name"))
    }

    @Test
    fun aGroupProfileAddsAndRemovesMembers() {
        // carla is registered but not followed, so she must be found through the picker's search.
        backend.register("carla")
        val group = call(ana, "POST", "/conversations/group", JSONObject().put("name", "Equipo").put("members", JSONArray().put("bea"))).getString("id")
        open()
        openChat(group)
        rule.onNodeWithTag("chat_header").performClick()
        until { has("member_row_@bea") }
        rule.onNodeWithTag("add_members_button").performClick()
        rule.onNodeWithTag("friend_picker_search").performTextInput("carla")
        until { has("person_row_@carla") }
        rule.onNodeWithTag("person_row_@carla").performClick()
        rule.onNodeWithText("Añadir (1)").performClick()
        // performScrollToNode throws until carla's row exists, so each failed try is caught and
        // retried.
        until { runCatching { rule.onNodeWithTag("contact_profile").performScrollToNode(hasTestTag("member_row_@carla")) }.isSuccess }
        rule.onNodeWithTag("contact_profile").performScrollToNode(hasTestTag("remove_member_@bea"))
        rule.onNodeWithTag("remove_member_@bea").performClick()
        until { !has("member_row_@bea") }
        val handles = call(ana, "GET", "/conversations/$group/members").getJSONArray("users").let { a -> List(a.length()) { a.getJSONObject(it).getString("handle") } }
        // After adding carla and removing bea, the server's members must be exactly ana and carla.
        assertEquals(setOf("ana", "carla"), handles.toSet())
    }

    @Test
    fun aGroupIsReportedFromItsProfile() {
        val group = call(bea, "POST", "/conversations/group", JSONObject().put("name", "Equipo").put("members", JSONArray().put("ana"))).getString("id")
        open()
        openChat(group)
        rule.onNodeWithTag("chat_header").performClick()
        until { has("member_row_@bea") }
        rule.onNodeWithTag("contact_profile").performScrollToNode(hasTestTag("report_button"))
        rule.onNodeWithTag("report_button").performClick()
        // ana must be the only user recorded as reporting the group.
        until { backend.server.reportsOf(group) == listOf("ana") }
    }

    @Test
    fun aSendTheServerRefusesIsShownAsNotSent() {
        val dm = direct(bea, "ana")
        call(bea, "POST", "/users/ana/block")
        open()
        openChat(dm)
        rule.onNodeWithTag("chat_input").performTextInput("¿Hola?")
        rule.onNodeWithTag("chat_send_button").performClick()
        until { vm.activeChatMessages.value[dm]!!.any { it.content == "⚠ No enviado" } }
        val failed = vm.activeChatMessages.value[dm]!!.single().id
        rule.onNodeWithTag("message_$failed").assertTextContains("⚠ No enviado")
    }

    @Test
    fun ticksFollowTheReceiptWatermarksInIdOrder() {
        val dm = direct(bea, "ana")
        open()
        openChat(dm)
        val say = { text: String ->
            rule.onNodeWithTag("chat_input").performTextInput(text)
            rule.onNodeWithTag("chat_send_button").performClick()
            until { vm.activeChatMessages.value[dm]!!.let { m -> m.any { it.content == text } && m.none { it.status == "SENDING" } } }
            vm.activeChatMessages.value[dm]!!.single { it.content == text }.id
        }
        val uno = say("uno")
        tag("message_status_$uno").assertContentDescriptionEquals("Enviado")
        call(bea, "POST", "/conversations/$dm/read")
        until { vm.activeChatMessages.value[dm]!!.single().status == "SEEN" }
        tag("message_status_$uno").assertContentDescriptionEquals("Leído")
        val beaSocket = online(bea)
        until { vm.directs.value.single().isOnline }
        val dos = say("dos")
        until { vm.activeChatMessages.value[dm]!!.last().status == "DELIVERED" }
        tag("message_status_$dos").assertContentDescriptionEquals("Entregado")
        tag("message_status_$uno").assertContentDescriptionEquals("Leído")
        beaSocket.cancel()
    }
}
