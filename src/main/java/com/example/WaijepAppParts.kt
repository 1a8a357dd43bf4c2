/*
 * Connects the WaijepViewModel to the Compose screens. Small readers and setters unwrap or write
 * State and MutableState holders, and action helpers turn one UI event into one or more view-model
 * calls, often followed by a short Toast. The Main* composables wrap the plain values they receive
 * with rememberUpdatedState and pass them to slot builders that return composable lambdas, which
 * are then invoked at once. Helpers with callbacks (authenticateAndReport, publishPost,
 * uploadAvatarAndReport, confirmAddMembers) show their success Toast only when the view model
 * reports a null error or ok = true. closeTopLayer gives back presses a fixed priority order
 * across the open overlays.
 */
package com.example

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxBlack
import com.example.waijep.data.SavedAccount
import com.example.waijep.model.AppNotification
import com.example.waijep.model.AppUser
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.Comment
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.CreateEventDraft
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
import com.example.waijep.ui.components.WaijepBottomNavBar
import com.example.waijep.ui.components.WaijepTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each reader below returns the holder's current value. When one is called during composition, the
 * read subscribes the calling scope, so it recomposes when that value changes.
 */
private fun isLoggedIn(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value

private fun isBootstrapping(isBootstrapping: State<Boolean>): Boolean = isBootstrapping.value

private fun serverEndpoint(serverEndpoint: State<String>): String = serverEndpoint.value

private fun showForgotPassword(showForgotPassword: MutableState<Boolean>): Boolean = showForgotPassword.value

/**
 * Writing a MutableState schedules recomposition of every scope that read it. Writing the value it
 * already holds does not trigger recomposition.
 */
private fun setShowForgotPassword(showForgotPassword: MutableState<Boolean>, value: Boolean) {
    showForgotPassword.value = value
}

/**
 * Fixed-value wrappers so callers never pass the raw Boolean: dismiss always writes false, and
 * open always writes true.
 */
internal fun dismissForgotPassword(showForgotPassword: MutableState<Boolean>) {
    setShowForgotPassword(showForgotPassword, false)
}

internal fun openForgotPassword(showForgotPassword: MutableState<Boolean>) {
    setShowForgotPassword(showForgotPassword, true)
}

/**
 * Runs login or registration through the view model. isRegister picks both the operation and the
 * Toast text. The caller learns the outcome only through onResult, which runs inside the view
 * model's callback and not when this function returns.
 */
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
    // A null error means success; any non-null value is handed to the caller unchanged, with no
    // Toast.
    viewModel.authenticate(isRegister, email, password, fullName, handle) { error ->
        if (error == null) {
            // For example, isRegister = true with a null error shows the account-created greeting,
            // and isRegister = false shows the signed-in message.
            Toast.makeText(
                context,
                if (isRegister) "Cuenta creada. ¡Bienvenido a Waijep!" else "Sesión iniciada",
                Toast.LENGTH_SHORT
            ).show()
        }
        // Called for both outcomes, after the Toast, so the caller can stop a loading state or
        // show the error text.
        onResult(error)
    }
}

/**
 * The Toast is shown right after the call. No result is awaited, so it appears whatever the view
 * model does with the endpoint.
 */
internal fun updateServerEndpoint(viewModel: WaijepViewModel, context: Context, endpoint: String) {
    viewModel.updateServerEndpoint(endpoint)
    Toast.makeText(context, "Endpoint de servidor guardado", Toast.LENGTH_SHORT).show()
}

/**
 * Navigation and overlay readers. closeTopLayer, AddPostFab and the slot builders read the same
 * kinds of holders directly through .value.
 */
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

/**
 * The setters below replace the whole held value; a null item or post clears that selection.
 */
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
 * Replaces the list as a new value; changing a list in place would not notify readers of this
 * holder.
 */
internal fun setGroupMembers(groupMembers: MutableState<List<AppUser>>, list: List<AppUser>) {
    groupMembers.value = list
}

/**
 * Counter bumped by confirmAddMembers after a successful add; anything that reads it sees a
 * changed value it can use to reload the member list.
 */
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
    // A when expression takes only the first true branch, so one back press closes exactly one
    // layer, from the media viewer down to the tab. For example, with a comments sheet open over a
    // conversation, the first press calls closeComments and the second calls closeConversation.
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
        // On the FEED tab with every overlay closed, no branch matches and the press does nothing.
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
    // All three conditions must hold, so the button disappears as soon as a chat or contact
    // profile opens, or when another tab is selected.
    if (
        activeConversation.value == null &&
        viewingContactProfile.value == null &&
        currentTab.value == NavigationTab.PROFILE
    ) {
        // Opens the composer in "POST" mode; publishPost later compares the chosen mode against
        // "STORY" to pick its message.
        FloatingActionButton(
            onClick = { viewModel.openComposer("POST") },
            modifier = Modifier.testTag("add_post_fab"),
            containerColor = electricCyan,
            contentColor = onAccent
        ) {
            // The content description is the label that accessibility services read for this
            // icon-only button.
            Icon(Icons.Rounded.Add, contentDescription = "Publicar")
        }
    }
}

// WaijepApp's Scaffold slots. They take the values WaijepApp collects and hand them, as State, to
// the slot builders below and to AddPostFab.
@Composable
internal fun MainTopBar(
    currentTab: NavigationTab,
    activeConversation: ConversationItem?,
    viewingContactProfile: ConversationItem?,
    viewModel: WaijepViewModel,
    unreadNotificationsCount: Int,
    isChatConnected: Boolean,
    onSearchUsers: () -> Unit,
) = topBarSlot(
    unreadNotificationsCount, viewModel, rememberUpdatedState(activeConversation),
    rememberUpdatedState(viewingContactProfile), rememberUpdatedState(currentTab), onSearchUsers,
    rememberUpdatedState(isChatConnected)
)()

/**
 * The unread lists are wrapped in State so that bottomBarSlot sums them inside its lambda, when
 * the bar composes.
 */
@Composable
internal fun MainBottomBar(
    currentTab: NavigationTab,
    activeConversation: ConversationItem?,
    viewingContactProfile: ConversationItem?,
    viewModel: WaijepViewModel,
    groups: List<ConversationItem>,
    directs: List<ConversationItem>,
) = bottomBarSlot(
    viewModel, rememberUpdatedState(activeConversation), rememberUpdatedState(viewingContactProfile),
    rememberUpdatedState(currentTab), rememberUpdatedState(groups), rememberUpdatedState(directs)
)()

/**
 * Visibility is decided inside AddPostFab; this wrapper only adapts plain values to the State
 * parameters it expects.
 */
@Composable
internal fun MainFab(
    currentTab: NavigationTab,
    activeConversation: ConversationItem?,
    viewingContactProfile: ConversationItem?,
    viewModel: WaijepViewModel,
) = AddPostFab(
    viewModel, rememberUpdatedState(activeConversation), rememberUpdatedState(viewingContactProfile),
    rememberUpdatedState(currentTab)
)

/**
 * paddingValues goes to the lambda that contentSlot returns, not to contentSlot itself.
 * groupMembers and membersVersion pass through as MutableState so the screens below can write them
 * back.
 */
@Composable
internal fun MainTabsContent(
    currentTab: NavigationTab,
    viewModel: WaijepViewModel,
    feedStream: List<FeedStreamItem>,
    context: Context,
    stories: List<StoryGroup>,
    directs: List<ConversationItem>,
    groups: List<ConversationItem>,
    activeConversation: ConversationItem?,
    viewingContactProfile: ConversationItem?,
    activeChatMessages: Map<String, List<ChatMessage>>,
    profile: UserProfile,
    wips: List<FeedPost>,
    confirmedEvents: List<ConfirmedEvent>,
    highlights: List<Highlight>,
    groupMembers: MutableState<List<AppUser>>,
    membersVersion: MutableState<Int>,
    paddingValues: PaddingValues,
    onOpenGroupMembers: (ConversationItem) -> Unit,
    onShare: (FeedPost) -> Unit,
    onNewChat: () -> Unit,
    onDeleteHighlight: (Highlight) -> Unit,
) = contentSlot(
    rememberUpdatedState(currentTab), rememberUpdatedState(activeConversation),
    rememberUpdatedState(viewingContactProfile), viewModel, rememberUpdatedState(profile), context,
    rememberUpdatedState(directs), rememberUpdatedState(groups), onOpenGroupMembers, groupMembers, membersVersion,
    rememberUpdatedState(activeChatMessages), rememberUpdatedState(feedStream), rememberUpdatedState(stories),
    rememberUpdatedState(confirmedEvents), rememberUpdatedState(wips), onShare, onNewChat,
    rememberUpdatedState(highlights), onDeleteHighlight
)(paddingValues)

/**
 * Returns a composable lambda rather than drawing directly. The lambda reads every State when it
 * runs, so it always uses the current values. The top bar is left out while a conversation or a
 * contact profile is open.
 */
@Composable
fun topBarSlot(
    unreadNotificationsCount: Int,
    viewModel: WaijepViewModel,
    activeConversation: State<ConversationItem?>,
    viewingContactProfile: State<ConversationItem?>,
    currentTab: State<NavigationTab>,
    onSearchUsers: () -> Unit,
    isChatConnected: State<Boolean>,
) = @Composable { val active = activeConversation.value

val viewingProfile = viewingContactProfile.value

// remember(viewModel) keeps the same click-lambda instances across recompositions and creates new
// ones only when viewModel changes.
if (active == null && viewingProfile == null) { WaijepTopBar( selectedTab = currentTab.value, notificationsCount = unreadNotificationsCount, onNotificationsClick = remember(viewModel) { { viewModel.openNotifications() } }, onQuickScanClick = remember(viewModel) { { viewModel.openQrScanner() } }, onSearchClick = onSearchUsers, isConnected = isChatConnected.value ) }}

/**
 * Same shape as topBarSlot: the bottom bar is left out while a conversation or contact profile is
 * open.
 */
@Composable
fun bottomBarSlot(
    viewModel: WaijepViewModel,
    activeConversation: State<ConversationItem?>,
    viewingContactProfile: State<ConversationItem?>,
    currentTab: State<NavigationTab>,
    groups: State<List<ConversationItem>>,
    directs: State<List<ConversationItem>>,
) = @Composable { val active = activeConversation.value

val viewingProfile = viewingContactProfile.value

// fold sums unreadCount over each list, starting from 0. For example, groups with 2, 0 and 3
// unread give a badge of 5, and an empty list gives 0.
if (active == null && viewingProfile == null) { WaijepBottomNavBar( currentTab = currentTab.value, onTabSelected = remember(viewModel) { { tab: NavigationTab -> viewModel.selectTab(tab) } }, groupsUnreadCount = groups.value.fold(0) { acc, g -> acc + g.unreadCount }, directsUnreadCount = directs.value.fold(0) { acc, d -> acc + d.unreadCount } ) }}

/**
 * Returns a lambda that takes the Scaffold's inner padding. The padding is applied before the dark
 * background, so the background fills only the padded area.
 */
@Composable
fun contentSlot(
    currentTab: State<NavigationTab>,
    activeConversation: State<ConversationItem?>,
    viewingContactProfile: State<ConversationItem?>,
    viewModel: WaijepViewModel,
    userProfile: State<UserProfile>,
    context: Context,
    directs: State<List<ConversationItem>>,
    groups: State<List<ConversationItem>>,
    onOpenGroupMembers: (ConversationItem) -> Unit,
    groupMembers: MutableState<List<AppUser>>,
    membersVersion: MutableState<Int>,
    activeChatMessages: State<Map<String, List<ChatMessage>>>,
    feedStream: State<List<FeedStreamItem>>,
    stories: State<List<StoryGroup>>,
    confirmedEvents: State<List<ConfirmedEvent>>,
    wips: State<List<FeedPost>>,
    onShare: (FeedPost) -> Unit,
    onNewChat: () -> Unit,
    highlights: State<List<Highlight>>,
    onDeleteHighlight: (Highlight) -> Unit,
) = @Composable { innerPadding: PaddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(onyxBlack),
            contentAlignment = Alignment.TopStart
        ) {
            // The animation key holds only the tab and whether a conversation or contact profile
            // is open. Moving from one open chat to another leaves the key unchanged, so no fade
            // runs, while opening a chat from the FEED tab changes the key and fades.
            AnimatedContent(
                targetState = Triple(
                    currentTab.value,
                    activeConversation.value != null,
                    viewingContactProfile.value != null
                ),
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
                label = "ScreenTransition"
            ) { state ->
                MainContent(viewModel, userProfile, context, viewingContactProfile, directs, groups, onOpenGroupMembers,
                    groupMembers, membersVersion, activeConversation, activeChatMessages, feedStream, stories,
                    confirmedEvents, wips, onShare, onNewChat, highlights, onDeleteHighlight, state)
            }
        }
}

/**
 * Clears the pending highlight without deleting anything.
 */
fun dismissHighlightDelete(highlightToDelete: MutableState<Highlight?>) {
    highlightToDelete.value = null
}

@Composable
private fun HighlightDeleteText(h: Highlight) {
    // The title is placed inside literal quote marks in the confirmation question.
    Text("¿Eliminar la destacada \"${h.title}\"?")
}

@Composable
private fun ConfirmHighlightDeleteButton(
    viewModel: WaijepViewModel,
    h: Highlight,
    highlightToDelete: MutableState<Highlight?>
) {
    // Deletion is requested by id, and the pending highlight is cleared right away, without
    // waiting for the delete to finish.
    TextButton(onClick = {
        viewModel.deleteHighlight(h.id)
        highlightToDelete.value = null
    }) { Text("Eliminar") }
}

@Composable
private fun CancelHighlightDeleteButton(highlightToDelete: MutableState<Highlight?>) {
    // Cancelling only clears the pending highlight; no view-model call is made.
    TextButton(onClick = { highlightToDelete.value = null }) {
        Text("Cancelar")
    }
}

/** Cierra el panel de búsqueda de personas. */
private fun dismissUserSearch(showUserSearch: MutableState<Boolean>) {
    showUserSearch.value = false
}

/** Panel de búsqueda de personas. Tocar un resultado abre su perfil público (no el chat). */
private fun openSearchedUser(
    showUserSearch: MutableState<Boolean>,
    viewModel: WaijepViewModel,
    user: AppUser
) {
    // The search panel is closed before the profile is requested, so both changes come from one
    // tap.
    showUserSearch.value = false
    viewModel.openUserProfile(user.handle)
}

/** Cierra el perfil que se está viendo. */
private fun closeViewedProfile(viewModel: WaijepViewModel) {
    viewModel.closeUserProfile()
}

fun toggleFollowViewedProfile(viewModel: WaijepViewModel) { viewModel.toggleFollowViewed() }
/**
 * The viewed profile is closed first, then a direct chat is started with the same handle.
 */
fun messageViewedProfile(viewModel: WaijepViewModel, profile: ViewedProfile) { viewModel.closeUserProfile(); viewModel.startDirectChat(profile.handle) }
/**
 * The Boolean chooses the list: true opens followers and false opens following for the same
 * handle.
 */
fun openViewedFollowers(viewModel: WaijepViewModel, profile: ViewedProfile) { viewModel.openFollowList(profile.handle, true) }
fun openViewedFollowing(viewModel: WaijepViewModel, profile: ViewedProfile) { viewModel.openFollowList(profile.handle, false) }
fun viewEvents(viewModel: WaijepViewModel, profile: ViewedProfile) { viewModel.openUserEvents(profile.handle) }
fun viewMedia(viewModel: WaijepViewModel, item: GridMediaItem) { viewModel.openMediaViewer(item) }
/**
 * Passes the profile's avatar URL along with the highlight.
 */
fun openHighlightFromProfile(viewModel: WaijepViewModel, profile: ViewedProfile, highlight: Highlight) { viewModel.openHighlight(highlight, profile.avatarUrl) }
fun closeFollowList(viewModel: WaijepViewModel) { viewModel.closeFollowList() }
/**
 * Closes the follow list before opening the tapped user's profile, so the list is not left open
 * under the profile.
 */
fun openFollowListProfile(viewModel: WaijepViewModel, user: AppUser) { viewModel.closeFollowList(); viewModel.openUserProfile(user.handle) }
fun closeSettings(viewModel: WaijepViewModel) { viewModel.closeSettings() }
/**
 * Returns whatever viewModel.savedAccounts() returns, unchanged.
 */
fun loadSavedAccounts(viewModel: WaijepViewModel) = viewModel.savedAccounts()
fun switchAccount(viewModel: WaijepViewModel, account: SavedAccount) { viewModel.switchAccount(account) }
fun removeAccount(viewModel: WaijepViewModel, userId: String) { viewModel.removeSavedAccount(userId) }
fun addAccount(viewModel: WaijepViewModel) { viewModel.addAccount() }
/**
 * Closes settings, then logs out, then shows the Toast. The Toast does not wait on any logout
 * result.
 */
fun logoutClick(viewModel: WaijepViewModel, context: Context) { viewModel.closeSettings(); viewModel.logout(); Toast.makeText(context, "Sesión cerrada", Toast.LENGTH_SHORT).show() }
fun dismissAddMembers(addMembersFor: MutableState<ConversationItem?>) { addMembersFor.value = null }
/**
 * The add-members selection is cleared at once, before the request completes. Only ok = true bumps
 * membersVersion by one (for example from 3 to 4) and shows a Toast; a failure changes nothing
 * further.
 */
fun confirmAddMembers(viewModel: WaijepViewModel, group: ConversationItem, addMembersFor: MutableState<ConversationItem?>, context: Context, membersVersion: MutableState<Int>, handles: List<String>) {
    addMembersFor.value = null
    viewModel.addGroupMembers(group.id, handles) { ok ->
        if (ok) { membersVersion.value = membersVersion.value + 1; Toast.makeText(context, "Personas añadidas al grupo", Toast.LENGTH_SHORT).show() }
    }
}
fun closeComposerClick(viewModel: WaijepViewModel) { viewModel.closeComposer() }
/**
 * The view model's callback gives a null error on success. Mode "STORY" picks the 24-hour story
 * message, and any other mode, such as "POST", picks the generic one. onResult runs for both
 * outcomes.
 */
fun publishPost(viewModel: WaijepViewModel, context: Context, pendingMediaUri: Uri, selectedMode: String, caption: String, withLocation: Boolean, onResult: (String?) -> Unit) {
    viewModel.publish(pendingMediaUri, selectedMode, caption, withLocation) { error ->
        if (error == null) { Toast.makeText(context, if (selectedMode == "STORY") "Historia publicada (dura 24 horas)" else "Publicación creada", Toast.LENGTH_SHORT).show() }
        onResult(error)
    }
}
fun closeStoriesViewer(viewModel: WaijepViewModel) { viewModel.closeStories() }
fun storyViewed(viewModel: WaijepViewModel, storyId: String) { viewModel.markStoryViewed(storyId) }
fun storyLiked(viewModel: WaijepViewModel, storyId: String, toLiked: Boolean) { viewModel.setStoryLiked(storyId, toLiked) }
fun storyDeleted(viewModel: WaijepViewModel, storyId: String) { viewModel.deleteStory(storyId) }
/**
 * Marks the prompt finished without hiding any sheet; finishPermissionPrompt is the variant that
 * hides the sheet first.
 */
fun permissionPromptFinished(viewModel: WaijepViewModel) { viewModel.permissionPromptFinished() }
@OptIn(ExperimentalMaterial3Api::class)
fun finishPermissionPrompt(coroutineScope: CoroutineScope, sheetState: SheetState, viewModel: WaijepViewModel) {
    coroutineScope.launch {
        sheetState.hide()
        viewModel.permissionPromptFinished()
    }
}
/**
 * The Toast is shown right after the refresh is requested, not when a new token arrives.
 */
fun refreshTicketToken(viewModel: WaijepViewModel, context: Context) {
    viewModel.forceRefreshToken(); Toast.makeText(context, "Nuevo token solicitado vía Go WebSocket", Toast.LENGTH_SHORT).show()
}
fun closeNotificationsSheet(viewModel: WaijepViewModel) { viewModel.closeNotifications() }
fun markAllAsRead(viewModel: WaijepViewModel) { viewModel.markAllNotificationsAsRead() }
fun clearAllNotifications(viewModel: WaijepViewModel) { viewModel.clearAllNotifications() }
fun markNotifAsRead(viewModel: WaijepViewModel, id: String) { viewModel.markNotificationAsRead(id) }
fun onNotificationClick(viewModel: WaijepViewModel, notification: AppNotification) { viewModel.handleNotificationClick(notification) }
fun closeCommentsSheet(viewModel: WaijepViewModel) { viewModel.closeComments() }
fun onPostComment(viewModel: WaijepViewModel, text: String) { viewModel.addComment(text) }
fun closeCreateEventSheet(viewModel: WaijepViewModel) { viewModel.closeCreateEventModal() }
/**
 * Uses Toast.LENGTH_LONG, and draft.isPrivate picks between the guests-only text and the
 * whole-network text. It is shown right after the submit call, whatever happens to the request.
 */
fun createEventAndReport(viewModel: WaijepViewModel, context: Context, draft: CreateEventDraft) { viewModel.submitCreateEvent(draft); Toast.makeText(context, if (draft.isPrivate) "Evento privado creado: avisando a tus invitados" else "Evento público creado: avisando a toda tu red en Waijep", Toast.LENGTH_LONG).show() }
/**
 * Returns the id of the event being scanned for, or null when the scan is not tied to an event.
 */
fun currentScanEventId(scanningForEventId: State<String?>): String? = scanningForEventId.value
fun dismissScanner(viewModel: WaijepViewModel) { viewModel.closeQrScanner() }
/** Sin evento en escaneo solo muestra el código leído; con evento lo valida en segundo plano. */
fun onCodeScanned(context: Context, coroutineScope: CoroutineScope, scanningForEventId: State<String?>, viewModel: WaijepViewModel, code: String) {
    // The event id is read once, before launching, so the check-in uses the event that was active
    // at scan time even if the state changes later.
    val eventId = currentScanEventId(scanningForEventId)
    if (eventId == null) {
        Toast.makeText(context, "Código leído: $code", Toast.LENGTH_SHORT).show()
    } else {
        // The check-in runs in the caller's coroutine scope, so the scan callback returns without
        // waiting for it.
        coroutineScope.launch {
            // The check-in text is shown as it is, whether the ticket passes or not.
            showEventCheckin(viewModel, eventId, code, context)
        }
    }
}
/**
 * The success Toast is shown right after updateProfile is called; no result is awaited.
 */
fun saveProfileEdits(viewModel: WaijepViewModel, context: Context, name: String, handle: String, bio: String, avatar: String) {
    viewModel.updateProfile(name, handle, bio, avatar); Toast.makeText(context, "Perfil profesional actualizado", Toast.LENGTH_SHORT).show()
}
fun closeEditProfile(viewModel: WaijepViewModel) { viewModel.closeProfileEditor() }
fun uploadAvatarAndReport(onResult: (String?) -> Unit, viewModel: WaijepViewModel, context: Context, uri: Uri) {
    // The Toast appears only for a null error, and onResult runs for both outcomes, after any
    // Toast.
    viewModel.uploadAvatar(uri) { err -> if (err == null) { Toast.makeText(context, "Foto de perfil actualizada", Toast.LENGTH_SHORT).show() }; onResult(err) }
}
fun onDismissViewerClick(viewModel: WaijepViewModel) { viewModel.closeMediaViewer() }
fun onLikePost(viewModel: WaijepViewModel, itemId: String) { viewModel.toggleBoardItemLike(itemId) }
fun onSendBoardComment(viewModel: WaijepViewModel, itemId: String, text: String) { viewModel.addBoardComment(itemId, text) }
/**
 * The post is deleted by the media item's id, and the viewer is then closed without waiting for
 * the deletion.
 */
fun deleteMediaAndClose(viewModel: WaijepViewModel, item: GridMediaItem) { viewModel.deletePost(item.id); viewModel.closeMediaViewer() }
