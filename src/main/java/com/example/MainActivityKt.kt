package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.waijep.model.AppNotification
import com.example.waijep.model.AppUser
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.Comment
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.DynamicQrToken
import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.NavigationTab
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import com.example.waijep.model.ViewedProfile
import com.example.waijep.ui.WaijepViewModel

/**
 * These one-line readers return the current value of a State. Read during composition, they
 * subscribe the calling composable to later changes of that state.
 */
private fun isLoggedIn(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value

private fun isBootstrapping(isBootstrapping: State<Boolean>): Boolean = isBootstrapping.value

private fun serverEndpoint(serverEndpoint: State<String>): String = serverEndpoint.value

private fun showForgotPassword(showForgotPassword: MutableState<Boolean>): Boolean = showForgotPassword.value

/**
 * Writing to a MutableState makes every composable that read it recompose with the new value.
 */
private fun setShowForgotPassword(showForgotPassword: MutableState<Boolean>, value: Boolean) {
    showForgotPassword.value = value
}

/**
 * Closing the forgot-password view only sets the flag to false and clears no other state.
 */
internal fun dismissForgotPassword(showForgotPassword: MutableState<Boolean>) {
    setShowForgotPassword(showForgotPassword, false)
}

internal fun openForgotPassword(showForgotPassword: MutableState<Boolean>) {
    setShowForgotPassword(showForgotPassword, true)
}

internal fun authenticateAndReport(
    viewModel: WaijepViewModel,
    context: Context,
    isRegister: Boolean,
    email: String,
    password: String,
    fullName: String,
    handle: String,
    onResult: (String?) -> Unit
) {
    // The toast and the caller's result are both raised inside the callback, so they happen only
    // once authenticate reports an outcome, not when this function returns.
    viewModel.authenticate(isRegister, email, password, fullName, handle) { error ->
        if (error == null) {
            // The toast is shown only on success (null error), and its text depends on whether
            // this was a registration or a sign-in.
            Toast.makeText(
                context,
                if (isRegister) "Cuenta creada. ¡Bienvenido a Waijep!" else "Sesión iniciada",
                Toast.LENGTH_SHORT
            ).show()
        }
        // onResult runs on both success and failure. A null argument means success; otherwise it
        // carries the error, and no toast is shown.
        onResult(error)
    }
}

internal fun updateServerEndpoint(viewModel: WaijepViewModel, context: Context, endpoint: String) {
    // The endpoint string is passed through unchecked.
    viewModel.updateServerEndpoint(endpoint)
    // The confirmation toast is shown as soon as updateServerEndpoint returns, whatever that call
    // did with the value.
    Toast.makeText(context, "Endpoint de servidor guardado", Toast.LENGTH_SHORT).show()
}

private fun currentTab(currentTab: State<NavigationTab>): NavigationTab = currentTab.value

private fun activeConversation(activeConversation: State<ConversationItem?>): ConversationItem? =
    activeConversation.value

private fun viewingContactProfile(viewingContactProfile: State<ConversationItem?>): ConversationItem? =
    viewingContactProfile.value

private fun selectedEventForTicket(selectedEventForTicket: State<ConfirmedEvent?>): ConfirmedEvent? =
    selectedEventForTicket.value

private fun activeQrToken(activeQrToken: State<DynamicQrToken?>): DynamicQrToken? = activeQrToken.value

private fun isWsConnected(isWsConnected: State<Boolean>): Boolean = isWsConnected.value

private fun feedStream(feedStream: State<List<FeedStreamItem>>): List<FeedStreamItem> = feedStream.value

private fun stories(stories: State<List<StoryGroup>>): List<StoryGroup> = stories.value

private fun composerMode(composerMode: State<String>): String = composerMode.value

private fun viewingStories(viewingStories: State<StoryGroup?>): StoryGroup? = viewingStories.value

private fun needsPermissionPrompt(needsPermissionPrompt: State<Boolean>): Boolean = needsPermissionPrompt.value

private fun viewedProfile(viewedProfile: State<ViewedProfile?>): ViewedProfile? = viewedProfile.value

private fun isChatConnected(isChatConnected: State<Boolean>): Boolean = isChatConnected.value

private fun followList(followList: State<Pair<String, Boolean>?>): Pair<String, Boolean>? = followList.value

private fun isSettingsOpen(isSettingsOpen: State<Boolean>): Boolean = isSettingsOpen.value

private fun highlights(highlights: State<List<Highlight>>): List<Highlight> = highlights.value

private fun isVaultOpen(isVaultOpen: State<Boolean>): Boolean = isVaultOpen.value

private fun wips(wips: State<List<FeedPost>>): List<FeedPost> = wips.value

private fun viewingEventId(viewingEventId: State<String?>): String? = viewingEventId.value

private fun userEventsFor(userEventsFor: State<String?>): String? = userEventsFor.value

private fun confirmedEvents(confirmedEvents: State<List<ConfirmedEvent>>): List<ConfirmedEvent> =
    confirmedEvents.value

private fun groups(groups: State<List<ConversationItem>>): List<ConversationItem> = groups.value

private fun directs(directs: State<List<ConversationItem>>): List<ConversationItem> = directs.value

private fun activeChatMessages(
    activeChatMessages: State<Map<String, List<ChatMessage>>>
): Map<String, List<ChatMessage>> = activeChatMessages.value

private fun userProfile(userProfile: State<UserProfile>): UserProfile = userProfile.value

private fun notifications(notifications: State<List<AppNotification>>): List<AppNotification> =
    notifications.value

private fun isNotificationsOpen(isNotificationsOpen: State<Boolean>): Boolean = isNotificationsOpen.value

private fun activeCommentsPost(activeCommentsPost: State<FeedPost?>): FeedPost? = activeCommentsPost.value

private fun postComments(postComments: State<Map<String, List<Comment>>>): Map<String, List<Comment>> =
    postComments.value

private fun boardComments(boardComments: State<Map<String, List<Comment>>>): Map<String, List<Comment>> =
    boardComments.value

private fun isCreateEventOpen(isCreateEventOpen: State<Boolean>): Boolean = isCreateEventOpen.value

private fun isQrScannerOpen(isQrScannerOpen: State<Boolean>): Boolean = isQrScannerOpen.value

private fun isProfileEditorOpen(isProfileEditorOpen: State<Boolean>): Boolean = isProfileEditorOpen.value

private fun activeMediaViewer(activeMediaViewer: State<GridMediaItem?>): GridMediaItem? = activeMediaViewer.value

private fun showNewDirectDialog(showNewDirectDialog: MutableState<Boolean>): Boolean = showNewDirectDialog.value

private fun setShowNewDirectDialog(showNewDirectDialog: MutableState<Boolean>, value: Boolean) {
    showNewDirectDialog.value = value
}

private fun showNewGroupDialog(showNewGroupDialog: MutableState<Boolean>): Boolean = showNewGroupDialog.value

private fun setShowNewGroupDialog(showNewGroupDialog: MutableState<Boolean>, value: Boolean) {
    showNewGroupDialog.value = value
}

private fun addMembersFor(addMembersFor: MutableState<ConversationItem?>): ConversationItem? = addMembersFor.value

private fun setAddMembersFor(addMembersFor: MutableState<ConversationItem?>, item: ConversationItem?) {
    addMembersFor.value = item
}

private fun showUserSearch(showUserSearch: MutableState<Boolean>): Boolean = showUserSearch.value

private fun setShowUserSearch(showUserSearch: MutableState<Boolean>, value: Boolean) {
    showUserSearch.value = value
}

private fun sharingPost(sharingPost: MutableState<FeedPost?>): FeedPost? = sharingPost.value

private fun setSharingPost(sharingPost: MutableState<FeedPost?>, post: FeedPost?) {
    sharingPost.value = post
}

private fun showNewChatMenu(showNewChatMenu: MutableState<Boolean>): Boolean = showNewChatMenu.value

private fun setShowNewChatMenu(showNewChatMenu: MutableState<Boolean>, value: Boolean) {
    showNewChatMenu.value = value
}

private fun highlightToDelete(highlightToDelete: MutableState<Highlight?>): Highlight? = highlightToDelete.value

private fun setHighlightToDelete(highlightToDelete: MutableState<Highlight?>, highlight: Highlight?) {
    highlightToDelete.value = highlight
}

private fun groupMembers(groupMembers: MutableState<List<AppUser>>): List<AppUser> = groupMembers.value

/**
 * The list is replaced as a whole rather than modified in place, so readers observe a new value.
 */
internal fun setGroupMembers(groupMembers: MutableState<List<AppUser>>, list: List<AppUser>) {
    groupMembers.value = list
}

private fun membersVersion(membersVersion: MutableState<Int>): Int = membersVersion.value

private fun setMembersVersion(membersVersion: MutableState<Int>, value: Int) {
    membersVersion.value = value
}

// Back press closes the topmost open layer; with none open it returns to the feed tab.
internal fun closeTopLayer(
    viewModel: WaijepViewModel,
    activeMediaViewer: State<GridMediaItem?>,
    isQrScannerOpen: State<Boolean>,
    isCreateEventOpen: State<Boolean>,
    isProfileEditorOpen: State<Boolean>,
    isNotificationsOpen: State<Boolean>,
    activeCommentsPost: State<FeedPost?>,
    selectedEventForTicket: State<ConfirmedEvent?>,
    viewingContactProfile: State<ConversationItem?>,
    activeConversation: State<ConversationItem?>,
    currentTab: State<NavigationTab>
) {
    // Branches are checked top to bottom and only the first match runs, so each back press closes
    // exactly one layer. The order defines which layer counts as topmost; for example, with a
    // ticket modal and a conversation both open, the ticket modal closes first. Reordering changes
    // what a back press dismisses. With nothing open and the feed tab already selected, no branch
    // matches and the call does nothing.
    when {
        activeMediaViewer.value != null -> viewModel.closeMediaViewer()
        isQrScannerOpen.value -> viewModel.closeQrScanner()
        isCreateEventOpen.value -> viewModel.closeCreateEventModal()
        isProfileEditorOpen.value -> viewModel.closeProfileEditor()
        isNotificationsOpen.value -> viewModel.closeNotifications()
        activeCommentsPost.value != null -> viewModel.closeComments()
        selectedEventForTicket.value != null -> viewModel.closeTicketModal()
        viewingContactProfile.value != null -> viewModel.closeContactProfile()
        activeConversation.value != null -> viewModel.closeConversation()
        currentTab.value != NavigationTab.FEED -> viewModel.selectTab(NavigationTab.FEED)
    }
}

// Shown only on the profile tab when no conversation or contact profile is open.
@Composable
internal fun AddPostFab(
    viewModel: WaijepViewModel,
    activeConversation: State<ConversationItem?>,
    viewingContactProfile: State<ConversationItem?>,
    currentTab: State<NavigationTab>
) {
    // All three states are read on every recomposition. If any condition fails, nothing is
    // emitted, so the button disappears as soon as a conversation or contact profile opens or the
    // tab changes.
    if (
        activeConversation.value == null &&
        viewingContactProfile.value == null &&
        currentTab.value == NavigationTab.PROFILE
    ) {
        FloatingActionButton(
            onClick = { viewModel.openComposer("POST") },
            modifier = Modifier.testTag("add_post_fab"),
            containerColor = electricCyan,
            contentColor = onAccent
        ) {
            // The button shows only an icon, so this description is the label screen readers
            // announce.
            Icon(Icons.Rounded.Add, contentDescription = "Publicar")
        }
    }
}
