package com.example

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.waijep.model.AppUser
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.NavigationTab
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.events.EventsScreen
import com.example.waijep.ui.feed.FeedScreen
import com.example.waijep.ui.messaging.ContactProfileScreen
import com.example.waijep.ui.messaging.MessagingListScreen
import com.example.waijep.ui.messaging.RealtimeChatScreen
import com.example.waijep.ui.profile.ProfileScreen
import com.example.waijep.ui.wips.WipsScreen

// Picks which screen to show for the current tab, open chat or contact profile.
@Composable
private fun AnimatedContentScope.MainContent(
    viewModel: WaijepViewModel,
    userProfile: State<UserProfile>,
    context: Context,
    viewingContactProfile: State<ConversationItem?>,
    directs: State<List<ConversationItem>>,
    groups: State<List<ConversationItem>>,
    addMembersFor: MutableState<ConversationItem?>,
    groupMembers: MutableState<List<AppUser>>,
    membersVersion: MutableState<Int>,
    activeConversation: State<ConversationItem?>,
    activeChatMessages: State<Map<String, List<ChatMessage>>>,
    feedStream: State<List<FeedStreamItem>>,
    stories: State<List<StoryGroup>>,
    confirmedEvents: State<List<ConfirmedEvent>>,
    wips: State<List<FeedPost>>,
    sharingPost: MutableState<FeedPost?>,
    showNewChatMenu: MutableState<Boolean>,
    highlights: State<List<Highlight>>,
    highlightToDelete: MutableState<Highlight?>,
    state: Triple<NavigationTab, Boolean, Boolean>,
) {
// The first flag is the selected tab, the second whether a chat is open, the third whether a
// contact profile is open.
val (tab, isChatOpen, isContactProfileOpen) = state

// Order matters: an open contact profile takes precedence over an open chat, and both take
// precedence over the tab screens.
when {
    // If the flag is set but no contact is stored, this falls through to the chat or tab branches
    // instead of showing an empty profile.
    isContactProfileOpen && viewingContactProfile.value != null -> {
        // Prefer the up-to-date entry from the conversation lists over the stored snapshot
        val contact = viewingContactProfile.value!!.let { viewing ->
            (directs.value + groups.value).firstOrNull { it.id == viewing.id } ?: viewing
        }
        ContactProfileScreen(
            conversation = contact,
            onBack = viewModel::closeContactProfile,
            onBlockUser = viewModel::blockContact,
            onReportUser = { viewModel.reportConversation(contact) },
            onAddMembers = {
                addMembersFor.value = contact
            },
            members = groupMembers.value,
            onRemoveMember = { member: AppUser ->
                viewModel.removeMemberFromGroup(member)
            },
        )
        // Reading the version here and using it as an effect key means bumping membersVersion
        // reloads the member list, for example after adding or removing someone, even though the
        // contact id is unchanged.
        val version = membersVersion.value
        // A change of contact id or version cancels any load still running and starts a new one,
        // so a slow earlier load cannot overwrite the newer list.
        LaunchedEffect(contact.id, version) {
            if (contact.isGroup) {
                val activeUserId = viewModel.getCurrentUserId()
                groupMembers.value = viewModel.loadMembersForConversation(contact)
                // The loaded list may omit the current user, so they are appended once. A null
                // user id skips this step.
                if (activeUserId != null && groupMembers.value.none { it.id == activeUserId }) {
                    groupMembers.value = groupMembers.value + AppUser(id = activeUserId, fullName = viewModel.getActiveMemberDisplayName(contact), avatarUrl = viewModel.getActiveProfileDisplayAvatarUrl(contact))
                }
            } else {
                // A direct chat has no member list, so it is cleared and no previous group's
                // members are left showing.
                groupMembers.value = emptyList()
            }
        }
    }
    isChatOpen && activeConversation.value != null -> {
        // Non-null here because the branch condition has just checked it.
        val conv = activeConversation.value!!
        // A conversation with no cached messages shows an empty list instead of failing.
        val messages = activeChatMessages.value[conv.id] ?: emptyList()
        RealtimeChatScreen(
            conversation = conv,
            messages = messages,
            onBack = viewModel::closeChat,
            onSendMessage = { text, replyTo -> viewModel.sendChatMessage(conv, text, replyTo) },
            onToggleReaction = { message -> viewModel.toggleMessageReaction(conv, message) },
            onDeleteMessage = { messageId -> viewModel.deleteMessage(messageId) },
            onOpenMedia = { url -> viewModel.openMedia(url) },
            onSendImage = { uri -> viewModel.sendImageMessage(conv, uri) },
            onSendVoice = { file, durationMs -> viewModel.sendVoiceMessage(conv, file, durationMs) },
            onProfileClick = { viewModel.openContactProfile(conv) }
        )
    }
    tab == NavigationTab.FEED -> {
        val feedItems = feedStream.value
        val storyItems = stories.value
        FeedScreen(
            items = feedItems,
            onOpenAuraEvent = { event -> viewModel.submitEvent(AppIntent.JoinEvent(event)) },
            onOpenLocalEvent = { event -> viewModel.submitEvent(AppIntent.JoinEvent(event)) },
            onOpenWip = { post -> viewModel.submitEvent(AppIntent.ShowSharePost(post)) },
            onOpenSpotlightEvent = { event -> viewModel.submitEvent(AppIntent.OpenSpotlightEvent(event)) },
            stories = storyItems,
            currentUserName = userProfile.value.fullName,
            currentUserAvatarUrl = userProfile.value.avatarUrl,
            onOpenCurrentStatus = { viewModel.submitEvent(AppIntent.OpenCurrentUserStory) },
            onOpenStory = { group -> viewModel.submitEvent(AppIntent.OpenStory(group)) },
            onLikePost = { post -> viewModel.submitEvent(AppIntent.LikePost(post)) }
        )
    }
    tab == NavigationTab.EVENTS -> {
        val events = confirmedEvents.value
        EventsScreen(
            events = events,
            onRsvpEvent = { event -> viewModel.submitEvent(AppIntent.RsvpEvent(event)) },
            onOpenCreateEvent = { viewModel.submitEvent(AppIntent.StartPublicEventCreation) },
            onOpenDirectsPicker = { viewModel.submitEvent(AppIntent.StartPrivateEventCreation) }
        )
    }
    tab == NavigationTab.WIPS -> {
        val wipsItems = wips.value
        WipsScreen(
            wips = wipsItems,
            onPublishWip = { imageUri -> viewModel.submitEvent(AppIntent.PublishPost(imageUri)) },
            onLikeWip = { post -> viewModel.submitEvent(AppIntent.LikePost(post)) },
            onSendWip = { post -> sharingPost.value = post },
            onCommentWip = { post -> viewModel.submitEvent(AppIntent.ShowComments(post)) },
            onSearchWips = { query -> viewModel.submitEvent(AppIntent.SearchWips(query)) }
        )
    }
    // Both tabs lead to the same combined chat list, not separate screens.
    tab == NavigationTab.DIRECTS || tab == NavigationTab.GROUPS -> {
        // Directs and groups are merged and the newest come first. With lastSeenAtMs values of
        // 500, 900 and 200, the order becomes 900, 500, 200.
        val allChats = (directs.value + groups.value).sortedByDescending { it.lastSeenAtMs }
        MessagingListScreen(
            title = "Chats",
            subtitle = "Directos y grupos",
            items = allChats,
            onOpenChat = viewModel::openChat,
            onStartNewChat = { showNewChatMenu.value = true },
            fabLabel = "Nuevo chat"
        )
    }
    tab == NavigationTab.PROFILE -> {
        val profile = userProfile.value
        val highlightItems = highlights.value
        ProfileScreen(
            profile = profile,
            onStartProfileEdit = { viewModel.submitEvent(AppIntent.StartProfileEdit) },
            onShareProfile = {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // Only the profile's full name is shared, as plain text.
                    putExtra(Intent.EXTRA_TEXT, userProfile.value.fullName)
                }
                context.startActivity(Intent.createChooser(shareIntent, null))
            },
            onOpenHighlightPicker = { viewModel.submitEvent(AppIntent.OpenHighlightPicker) },
            highlights = highlightItems,
            onOpenHighlight = { item -> viewModel.submitEvent(AppIntent.OpenHighlight(item, userProfile.value)) },
            onRequestHighlightDeletion = { item -> highlightToDelete.value = item },
            onOpenGridMedia = { item -> viewModel.submitEvent(AppIntent.OpenGridMedia(item)) },
            onStartMediaUpload = { viewModel.submitEvent(AppIntent.PickProfileImageFromGallery) },
            onOpenPicturePicker = { viewModel.submitEvent(AppIntent.OpenProfilePicturePicker(userProfile.value)) },
            onRemoveProfilePhoto = { viewModel.submitEvent(AppIntent.RemoveProfilePhoto(userProfile.value)) },
            onOpenSettingsSheet = { viewModel.submitEvent(AppIntent.ShowSettingsSheet(userProfile.value)) },
        )
    }
}
}
