package com.example

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ui.theme.onyxBlack
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.NavigationTab
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.components.WaijepBottomNavBar
import com.example.waijep.ui.components.WaijepTopBar

@Composable
fun topBarSlot(
    unreadNotificationsCount: Int,
    viewModel: WaijepViewModel,
    activeConversation: State<ConversationItem?>,
    viewingContactProfile: State<ConversationItem?>,
    currentTab: State<NavigationTab>,
    showUserSearch: MutableState<Boolean>,
    isChatConnected: State<Boolean>,
) = @Composable { val active = activeConversation.value

val viewingProfile = viewingContactProfile.value

if (active == null && viewingProfile == null) { WaijepTopBar( currentTab = currentTab.value, unreadNotifications = unreadNotificationsCount, onNotificationsClick = remember(viewModel) { { viewModel.openNotifications() } }, onQrScannerClick = remember(viewModel) { { viewModel.openQrScanner() } }, onUserSearchClick = remember { { showUserSearch.value = true } }, isChatConnected = isChatConnected.value ) }}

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

if (active == null && viewingProfile == null) { WaijepBottomNavBar( currentTab = currentTab.value, onTabSelected = remember(viewModel) { { tab: NavigationTab -> viewModel.selectTab(tab) } }, groupsUnreadCount = groups.value.fold(0) { acc, g -> acc + g.unreadCount }, directsUnreadCount = directs.value.fold(0) { acc, d -> acc + d.unreadCount } ) }}

@Composable
fun contentSlot(
    currentTab: State<NavigationTab>,
    activeConversation: State<ConversationItem?>,
    viewingContactProfile: State<ConversationItem?>,
    viewModel: WaijepViewModel,
    userProfile: State<Any?>,
    context: Context,
    directs: State<List<ConversationItem>>,
    groups: State<List<ConversationItem>>,
    addMembersFor: MutableState<ConversationItem?>,
    groupMembers: MutableState<List<Any>>,
    membersVersion: MutableState<Int>,
    activeChatMessages: State<List<Any>>,
    feedStream: State<List<Any>>,
    stories: State<List<Any>>,
    confirmedEvents: State<List<Any>>,
    wips: State<List<Any>>,
    sharingPost: MutableState<Any?>,
    showNewChatMenu: MutableState<Boolean>,
    highlights: State<List<Any>>,
    highlightToDelete: MutableState<Any?>,
) = @Composable { innerPadding: PaddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(onyxBlack),
            contentAlignment = Alignment.TopStart
        ) {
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
            ) { (tab, isChatActive, isViewingProfile) ->
                if (tab == NavigationTab.PROFILE && !isChatActive) {
                    UserProfileScreen(
                        viewModel = viewModel,
                        userProfile = userProfile.value,
                        onEditProfile = { },
                        currentTab = tab,
                        context = context
                    )
                } else if (isViewingProfile) {
                    ContactProfileScreen(
                        targetConversation = viewingContactProfile.value,
                        directConversations = directs.value,
                        viewModel = viewModel,
                        onBack = {
                            viewModel.viewContactProfile(null)
                        },
                        onStartDirectChat = { cid ->
                            viewModel.viewContactProfile(null)
                            viewModel.openDirectConversation(cid)
                        }
                    )
                } else if (isChatActive) {
                    ChatDetailScreen(
                        targetConversation = activeConversation.value,
                        messages = activeChatMessages.value,
                        onClose = { viewModel.closeConversation() },
                        onSend = { viewModel.sendMessage(it) },
                        onOpenContact = { cid ->
                            if (cid.startsWith("+") || cid.startsWith("0")) {
                                viewModel.setPhoneNumberInput(cid)
                                viewModel.openDirectChatWithPhone()
                            } else {
                                viewModel.openDirectConversation(cid)
                            }
                        },
                        viewModel = viewModel
                    )
                } else {
                    when (tab) {
                        NavigationTab.FEED -> {
                            FeedScreen(viewModel, feedStream.value, stories.value, confirmedEvents.value, wips.value, context, onProfileClick = { })
                        }
                        NavigationTab.GROUPS -> {
                            GroupsScreen(
                                conversations = groups.value,
                                onOpenChat = { viewModel.openConversation(it) },
                                onAddMembers = { conv ->
                                    addMembersFor.value = conv
                                    groupMembers.value = viewModel.getConversationMembers(conv.id)
                                    membersVersion.value++
                                },
                                viewModel = viewModel,
                                membersRefreshKey = membersVersion.value
                            )
                        }
                        NavigationTab.DIRECTS -> {
                            DirectsScreen(
                                conversations = directs.value,
                                onOpenChat = { viewModel.openConversation(it) },
                                onOpenContact = { cid -> viewModel.viewContactProfile(cid) },
                                viewModel = viewModel,
                                onNewChatClick = { showNewChatMenu.value = true }
                            )
                        }
                        NavigationTab.WIP -> {
                            WipScreen(viewModel, highlights.value, onDeleteHighlight = { h -> highlightToDelete.value = h })
                        }
                        NavigationTab.SHARING -> {
                            SharingScreen(viewModel, sharingPost.value)
                        }
                    }
                }
            }
        }
}
