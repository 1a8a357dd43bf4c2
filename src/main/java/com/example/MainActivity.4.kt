package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.waijep.model.AppUser
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.EventCard
import com.example.waijep.model.FeedPost
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.NavigationTab
import com.example.waijep.model.SpotlightEvent
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import com.example.waijep.ui.WaijepViewModel
import java.io.File

// Click and dialog handlers of the main app screen, plus two menu-item composables.
private fun closeContactProfileOnDismiss(viewModel: WaijepViewModel) { viewModel.closeContactProfile() }

private fun closeContactProfileOnBack(viewModel: WaijepViewModel) { viewModel.closeContactProfile() }

private fun toggleFollowContact(viewModel: WaijepViewModel, contact: ConversationItem) {
    viewModel.toggleFollow(contact)
}

private fun selectAddMembers(contact: ConversationItem, addMembersFor: MutableState<ConversationItem>) {
    addMembersFor.value = contact
}

private fun openMemberProfile(viewModel: WaijepViewModel, member: AppUser) {
    viewModel.openUserProfile(member.handle)
}

private fun closeChat(viewModel: WaijepViewModel) { viewModel.closeConversation() }

private fun sendChatMessage(viewModel: WaijepViewModel, conv: ConversationItem, text: String, replyTo: ChatMessage?) {
    // The conversation name is sent along with its id.
    viewModel.sendMessage(conv.id, text, conv.name, replyTo)
}

private fun deleteChatMessage(viewModel: WaijepViewModel, conv: ConversationItem, message: ChatMessage) {
    viewModel.deleteMessage(conv.id, message)
}

private fun openEventById(viewModel: WaijepViewModel, id: String) {
    viewModel.openEvent(id)
}

private fun openPostById(viewModel: WaijepViewModel, id: String) {
    viewModel.openPost(id)
}

private fun sendChatSticker(viewModel: WaijepViewModel, conv: ConversationItem, emoji: String) {
    viewModel.sendSticker(conv.id, emoji)
}

private fun sendChatVoice(viewModel: WaijepViewModel, conv: ConversationItem, file: File, ms: Long) {
    viewModel.sendVoice(conv.id, file, ms)
}

private fun openChatContactProfile(viewModel: WaijepViewModel, conv: ConversationItem) {
    viewModel.openContactProfileFromChat(conv)
}

private fun toggleLikePost(viewModel: WaijepViewModel, postId: String) {
    viewModel.toggleLike(postId)
}

private fun toggleBookmarkPost(viewModel: WaijepViewModel, postId: String) {
    viewModel.toggleBookmark(postId)
}

private fun openPostComments(viewModel: WaijepViewModel, post: FeedPost) {
    viewModel.openComments(post)
}

private fun selectEventsTab(viewModel: WaijepViewModel, spotlight: SpotlightEvent) {
    viewModel.selectTab(NavigationTab.EVENTS)
}

private fun openStoryComposer(viewModel: WaijepViewModel) { viewModel.openComposer("STORY") }

private fun openStoryGroup(viewModel: WaijepViewModel, group: StoryGroup) {
    viewModel.openStories(group)
}

private fun deleteFeedPost(viewModel: WaijepViewModel, post: FeedPost) {
    viewModel.deletePost(post.id)
}

private fun openTicket(viewModel: WaijepViewModel, event: ConfirmedEvent) {
    viewModel.openTicketModal(event)
}

private fun openCreateEvent(viewModel: WaijepViewModel) { viewModel.openCreateEventModal() }

private fun openQrScannerDefault(viewModel: WaijepViewModel) { viewModel.openQrScanner() }

private fun toggleLikeById(viewModel: WaijepViewModel, id: String) {
    viewModel.toggleLike(id)
}

private fun openPostCommentsFromList(viewModel: WaijepViewModel, post: FeedPost) {
    viewModel.openComments(post)
}

/**
 * A non-null value holds the post being shared. clearSharingPost resets it to null.
 */
private fun sharePostAction(sharingPost: MutableState<FeedPost?>, post: FeedPost) { sharingPost.value = post }

/**
 * This always passes true, so this action can only follow the author and never unfollows, unlike
 * toggleFollowContact.
 */
private fun followAuthorOfPost(viewModel: WaijepViewModel, post: FeedPost) {
    viewModel.followAuthor(post.authorHandle, true)
}

private fun openUserProfileByHandle(viewModel: WaijepViewModel, handle: String) {
    viewModel.openUserProfile(handle)
}

private fun openConversationChat(viewModel: WaijepViewModel, chat: ConversationItem) {
    viewModel.openConversation(chat)
}

private fun showNewChatMenuOpen(showNewChatMenu: MutableState<Boolean>) { showNewChatMenu.value = true }

private fun openProfileEditor(viewModel: WaijepViewModel) { viewModel.openProfileEditor() }

private fun openVaultAction(viewModel: WaijepViewModel) { viewModel.openVault() }

/**
 * The avatar URL is read from the profile state at click time, not when the handler was created.
 */
private fun openHighlightAction(viewModel: WaijepViewModel, userProfile: State<UserProfile>, h: Highlight) {
    viewModel.openHighlight(h, userProfile.value.avatarUrl)
}

private fun selectHighlightToDelete(highlightToDelete: MutableState<Highlight?>, h: Highlight) {
    highlightToDelete.value = h
}

private fun openMediaViewerAction(viewModel: WaijepViewModel, mediaItem: GridMediaItem) {
    viewModel.openMediaViewer(mediaItem)
}

private fun openSettingsAction(viewModel: WaijepViewModel) { viewModel.openSettings() }

private fun openFollowersList(viewModel: WaijepViewModel, userProfile: State<UserProfile>) {
    // The only difference from openFollowingList is this flag: true here, false there.
    viewModel.openFollowList(userProfile.value.handle, true)
}

private fun openFollowingList(viewModel: WaijepViewModel, userProfile: State<UserProfile>) {
    viewModel.openFollowList(userProfile.value.handle, false)
}

private fun openUserEventsList(viewModel: WaijepViewModel, userProfile: State<UserProfile>) {
    viewModel.openUserEvents(userProfile.value.handle)
}

private fun shareProfile(context: Context, userProfile: State<UserProfile>) {
    // The shared text is built from the current profile state. The chooser lets the user pick the
    // target app every time.
    val sendIntent = Intent(Intent.ACTION_SEND).apply { putExtra(Intent.EXTRA_TEXT, "Conéctate con ${userProfile.value.fullName} (${userProfile.value.handle}) en Waijep Enterprise B2B Network."); type = "text/plain" }
    context.startActivity(Intent.createChooser(sendIntent, "Compartir perfil Waijep"))
}

private fun dismissNewDirectDialog(showNewDirectDialog: MutableState<Boolean>) { showNewDirectDialog.value = false }

/**
 * The dialog is hidden before startDirectChat runs, so it stays closed even if that call throws.
 */
private fun startDirectChatWith(viewModel: WaijepViewModel, showNewDirectDialog: MutableState<Boolean>, user: AppUser) {
    showNewDirectDialog.value = false
    viewModel.startDirectChat(user.handle)
}

private fun dismissNewGroupDialog(showNewGroupDialog: MutableState<Boolean>) { showNewGroupDialog.value = false }

/**
 * As with the direct-chat dialog, the flag is cleared before createGroup, whatever its outcome.
 */
private fun createGroupAndClose(viewModel: WaijepViewModel, showNewGroupDialog: MutableState<Boolean>, name: String, members: List<AppUser>) {
    showNewGroupDialog.value = false
    viewModel.createGroup(name, members)
}

private fun shareToChat(viewModel: WaijepViewModel, post: FeedPost, chat: ConversationItem) {
    viewModel.sharePost(chat.id, post.id)
}

private fun clearSharingPost(sharingPost: MutableState<FeedPost?>) { sharingPost.value = null }

private fun hideNewChatMenu(showNewChatMenu: MutableState<Boolean>) { showNewChatMenu.value = false }

@Composable
private fun newChatDirectItem(showNewChatMenu: MutableState<Boolean>, showNewDirectDialog: MutableState<Boolean>) {
    // A single click closes the menu and opens the direct-chat dialog, so the two are never shown
    // together.
    TextButton(onClick = { showNewChatMenu.value = false; showNewDirectDialog.value = true }) { Text("Nuevo chat") }
}

@Composable
private fun newChatGroupItem(showNewChatMenu: MutableState<Boolean>, showNewGroupDialog: MutableState<Boolean>) {
    TextButton(onClick = { showNewChatMenu.value = false; showNewGroupDialog.value = true }) { Text("Nuevo grupo") }
}

private fun closeUserEventsAction(viewModel: WaijepViewModel) { viewModel.closeUserEvents() }

private fun openEventFromUserEvents(viewModel: WaijepViewModel, ev: EventCard) {
    viewModel.openEvent(ev.id)
}

private fun closeEventAction(viewModel: WaijepViewModel) { viewModel.closeEvent() }

/**
 * Both the event detail and the user-events list are closed before the profile opens. Only the
 * handle carries over from the event.
 */
private fun openProfileFromEvent(viewModel: WaijepViewModel, handle: String) {
    viewModel.closeEvent()
    viewModel.closeUserEvents()
    viewModel.openUserProfile(handle)
}

/**
 * The event is closed first. The id is then passed to the scanner, unlike openQrScannerDefault,
 * which opens it with no id.
 */
private fun openQrScannerWithId(viewModel: WaijepViewModel, id: String) {
    viewModel.closeEvent()
    viewModel.openQrScanner(id)
}

/**
 * The coordinates go into both the path and the q= parameter. Kotlin's Double-to-string conversion
 * always uses a dot as the decimal separator, so the URI does not depend on the device locale.
 */
private fun openMapLocation(context: Context, lat: Double, lng: Double) {
    val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // startActivity throws when no installed app handles geo: URIs, which is why the call is
    // wrapped here.
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        // Fall back to the web map if no app handles geo: URIs
        try {
            // The same coordinates are sent as a web search query. If this launch also fails, the
            // exception is swallowed and the tap does nothing, with no message to the user.
            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=$lat,$lng"))
            context.startActivity(fallbackIntent)
        } catch (e2: Exception) {
            // Ignore
        }
    }
}

private fun closeVaultAction(viewModel: WaijepViewModel) { viewModel.closeVault() }

private fun createHighlightAction(viewModel: WaijepViewModel, context: Context, title: String, ids: List<String>, onDone: (Boolean) -> Unit) {
    // The toast appears only on success. onDone always runs afterwards with the same flag, so
    // callers see failures too.
    viewModel.createHighlight(title, ids) { ok ->
        if (ok) {
            Toast.makeText(context, "Historia destacada creada", Toast.LENGTH_SHORT).show()
        }
        onDone(ok)
    }
}
