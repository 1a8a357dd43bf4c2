package com.example

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.OnyxBlack
import com.example.waijep.model.AppUser
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.FeedPost
import com.example.waijep.model.Highlight
import com.example.waijep.model.NavigationTab
import com.example.waijep.ui.PermissionsOnboardingDialog
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.auth.AuthScreen
import com.example.waijep.ui.auth.ForgotPasswordScreen
import com.example.waijep.ui.components.QrTicketBottomSheet
import com.example.waijep.ui.components.SplashScreen
import com.example.waijep.ui.events.CreateEventBottomSheet
import com.example.waijep.ui.events.EventDetailDialog
import com.example.waijep.ui.events.QrScannerDialog
import com.example.waijep.ui.events.UserEventsDialog
import com.example.waijep.ui.feed.CommentsBottomSheet
import com.example.waijep.ui.feed.StoryViewerDialog
import com.example.waijep.ui.messaging.AddMembersDialog
import com.example.waijep.ui.messaging.NewDirectChatDialog
import com.example.waijep.ui.messaging.NewGroupDialog
import com.example.waijep.ui.notifications.NotificationsBottomSheet
import com.example.waijep.ui.post.PostComposerSheet
import com.example.waijep.ui.profile.FollowListDialog
import com.example.waijep.ui.profile.HighlightVaultSheet
import com.example.waijep.ui.profile.MediaViewerDialog
import com.example.waijep.ui.profile.ProfileEditorBottomSheet
import com.example.waijep.ui.profile.UserProfileDialog
import com.example.waijep.ui.settings.SettingsSheet
import com.example.waijep.ui.wips.ShareSheet
import kotlinx.coroutines.launch

// Raíz de la app: splash, autenticación o pantalla principal con sus diálogos y sheets.
@Composable
fun WaijepApp(viewModel: WaijepViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val isBootstrapping by viewModel.isBootstrapping.collectAsState()
    val serverEndpoint by viewModel.serverEndpoint.collectAsState()

    // Mostramos los errores del ViewModel como Toast
    LaunchedEffect(Unit) {
        // This effect sits above both early returns, so it stays at the same place in the
        // composition. Errors therefore appear as Toasts on the splash, auth and main screens
        // alike. Keyed on Unit, it starts once and does not restart on recomposition.
        viewModel.errors.collect { errorMsg ->
            android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // ── Splash mientras se prepara la sesión ya iniciada ──
    if (isLoggedIn && isBootstrapping) {
        SplashScreen()
        return
    }

    if (!isLoggedIn) {
        // This flag is remembered inside the logged-out branch, so it is dropped once the user
        // logs in. A later logout always lands on AuthScreen, not on the forgot-password flow.
        var showForgotPassword by remember { mutableStateOf(false) }

        if (showForgotPassword) {
            // onBack only flips the local flag. Nothing is sent to the ViewModel when leaving the
            // reset flow.
            ForgotPasswordScreen(
                onBack = { showForgotPassword = false },
                onRequestCode = { email -> viewModel.requestPasswordReset(email) },
                onConfirmCode = { email, code -> viewModel.confirmPasswordReset(email, code) },
                onFinish = { email, token, newPw -> viewModel.finishPasswordReset(email, token, newPw) }
            )
        } else {
            // The context is forwarded so authenticate can use it. onResult is left for AuthScreen
            // to handle.
            AuthScreen(
                serverEndpoint = serverEndpoint,
                onSubmit = { isRegister, name, handle, email, password, onResult ->
                    viewModel.authenticate(context, isRegister, name, handle, email, password, onResult)
                },
                onServerChange = { endpoint -> viewModel.setServerEndpoint(context, endpoint) },
                onForgotPassword = { showForgotPassword = true }
            )
        }
        // Everything remembered below this return exists only while logged in. After a logout and
        // a new login, the local dialog flags start closed again, the pending share and delete
        // targets are null, and membersVersion is back to 0.
        return
    }

    // These flows are collected only on the main screen. The splash and auth paths return before
    // reaching them.
    val currentTab by viewModel.currentTab.collectAsState()
    val activeConversation by viewModel.activeConversation.collectAsState()
    val viewingContactProfile by viewModel.viewingContactProfile.collectAsState()
    val selectedEventForTicket by viewModel.selectedEventForTicket.collectAsState()
    val activeQrToken by viewModel.activeQrToken.collectAsState()
    val isWsConnected by viewModel.isWsConnected.collectAsState()
    val feedStream by viewModel.feedStream.collectAsState()
    val stories by viewModel.stories.collectAsState()
    val composerMode by viewModel.composerMode.collectAsState()
    val viewingStories by viewModel.viewingStories.collectAsState()
    val needsPermissionPrompt by viewModel.needsPermissionPrompt.collectAsState()
    val viewedProfile by viewModel.viewedProfile.collectAsState()
    val isChatConnected by viewModel.isChatConnected.collectAsState()
    val followList by viewModel.followList.collectAsState()
    val isSettingsOpen by viewModel.isSettingsOpen.collectAsState()
    val highlights by viewModel.highlights.collectAsState()
    val isVaultOpen by viewModel.isVaultOpen.collectAsState()
    val wips by viewModel.wips.collectAsState()
    val viewingEventId by viewModel.viewingEventId.collectAsState()
    val userEventsFor by viewModel.userEventsFor.collectAsState()
    val confirmedEvents by viewModel.confirmedEvents.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val directs by viewModel.directs.collectAsState()
    val activeChatMessages by viewModel.activeChatMessages.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    val notifications by viewModel.notifications.collectAsState()
    val isNotificationsOpen by viewModel.isNotificationsOpen.collectAsState()
    // This is recomputed on every recomposition from the current list. An empty list gives 0.
    val unreadNotificationsCount = notifications.count { !it.isRead }
    val activeCommentsPost by viewModel.activeCommentsPost.collectAsState()
    val postComments by viewModel.postComments.collectAsState()
    val boardComments by viewModel.boardComments.collectAsState()
    val isCreateEventOpen by viewModel.isCreateEventOpen.collectAsState()
    val isQrScannerOpen by viewModel.isQrScannerOpen.collectAsState()
    val isProfileEditorOpen by viewModel.isProfileEditorOpen.collectAsState()
    val activeMediaViewer by viewModel.activeMediaViewer.collectAsState()
    // With skipPartiallyExpanded set, the ticket sheet is either fully expanded or hidden, with no
    // half-open state. This state is used only by the ticket sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // ── Diálogos de chats/grupos ──
    var showNewDirectDialog by remember { mutableStateOf(false) }
    var showNewGroupDialog by remember { mutableStateOf(false) }
    // Grupo al que se agregan miembros (null = diálogo cerrado)
    var addMembersFor by remember { mutableStateOf<ConversationItem?>(null) }

    var showUserSearch by remember { mutableStateOf(false) }
    var sharingPost by remember { mutableStateOf<FeedPost?>(null) }
    var showNewChatMenu by remember { mutableStateOf(false) }
    var highlightToDelete by remember { mutableStateOf<Highlight?>(null) }
    var groupMembers by remember { mutableStateOf<List<AppUser>>(emptyList()) }
    var membersVersion by remember { mutableStateOf(0) }

    // True when the topmost active screen/sheet is a sub-view (not the base Feed screen).
    // Enables the BackHandler below.
    val isAnySubViewOrModalActive = activeMediaViewer != null || isQrScannerOpen || isCreateEventOpen ||
            isProfileEditorOpen || isNotificationsOpen || activeCommentsPost != null || selectedEventForTicket != null ||
            viewingContactProfile != null || activeConversation != null || currentTab != NavigationTab.FEED

    // ── Interceptor de Navegación Nativa (botón Atrás físico del celular) ────────
    // Al realizar el ir atrás, clausuramos capa por capa sin destruir el ViewModel
    BackHandler(enabled = isAnySubViewOrModalActive) {
        // Back closes only one layer per press, in this order. With a media viewer open over a
        // conversation, the first press closes the viewer and the second closes the conversation.
        // When nothing listed is open and the tab is not FEED, back returns to FEED. On FEED with
        // nothing open, the handler is disabled and the system handles back.
        when {
            activeMediaViewer != null -> viewModel.closeMediaViewer()
            isQrScannerOpen -> viewModel.closeQrScanner()
            isCreateEventOpen -> viewModel.closeCreateEvent()
            isProfileEditorOpen -> viewModel.closeProfileEditor()
            isNotificationsOpen -> viewModel.closeNotifications()
            activeCommentsPost != null -> viewModel.closeComments()
            selectedEventForTicket != null -> viewModel.closeTicket()
            viewingContactProfile != null -> viewModel.closeContactProfile()
            activeConversation != null -> viewModel.closeConversation()
            else -> viewModel.selectTab(NavigationTab.FEED)
        }
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(OnyxBlack)
            // Etiqueta global para las pruebas automatizadas
            .testTag("waijep_main_scaffold"),
        topBar = {
            MainTopBar(
                currentTab = currentTab,
                activeConversation = activeConversation,
                viewingContactProfile = viewingContactProfile,
                viewModel = viewModel,
                unreadNotificationsCount = unreadNotificationsCount,
                isChatConnected = isChatConnected,
                onSearchUsers = { showUserSearch = true }
            )
        },
        bottomBar = {
            MainBottomBar(
                currentTab = currentTab,
                activeConversation = activeConversation,
                viewingContactProfile = viewingContactProfile,
                viewModel = viewModel,
                groups = groups,
                directs = directs
            )
        },
        floatingActionButton = {
            MainFab(
                currentTab = currentTab,
                activeConversation = activeConversation,
                viewingContactProfile = viewingContactProfile,
                viewModel = viewModel
            )
        },
        containerColor = OnyxBlack
    ) { padding ->
        MainTabsContent(
            currentTab = currentTab,
            viewModel = viewModel,
            feedStream = feedStream,
            context = context,
            stories = stories,
            directs = directs,
            groups = groups,
            activeConversation = activeConversation,
            viewingContactProfile = viewingContactProfile,
            activeChatMessages = activeChatMessages,
            profile = userProfile,
            wips = wips,
            confirmedEvents = confirmedEvents,
            highlights = highlights,
            groupMembers = groupMembers,
            membersVersion = membersVersion,
            paddingValues = padding,
            onOpenGroupMembers = { conversation -> addMembersFor = conversation },
            onShare = { post -> sharingPost = post },
            onNewChat = { showNewChatMenu = true },
            onDeleteHighlight = { h -> highlightToDelete = h }
        )
    }

    // Picking a user opens the direct conversation before the dialog closes itself.
    if (showNewDirectDialog) {
        NewDirectChatDialog(
            onDismiss = { showNewDirectDialog = false },
            onSearch = viewModel::searchUsers,
            onPick = { user ->
                viewModel.openDirect(user)
                showNewDirectDialog = false
            }
        )
    }

    // The dialog closes right after createGroup is called with the chosen name and ids. It does
    // not wait for a result.
    if (showNewGroupDialog) {
        NewGroupDialog(
            onDismiss = { showNewGroupDialog = false },
            onLoadFriends = viewModel::loadFriends,
            onSearch = viewModel::searchUsers,
            onCreate = { name, ids ->
                viewModel.createGroup(name, ids)
                showNewGroupDialog = false
            }
        )
    }

    // Sheet: compartir publicación en un chat.
    sharingPost?.let { post ->
        ShareSheet(
            link = "$serverEndpoint/p/${post.id}",
            conversations = (directs + groups).sortedByDescending { it.lastAtMs },
            onSend = { conv -> viewModel.sharePost(post, conv) },
            onDismiss = { sharingPost = null }
        )
    }

    // Menú "Nuevo chat".
    if (showNewChatMenu) {
        // Each button clears the menu before raising its dialog, so the menu and the chosen dialog
        // are never shown together. Confirm leads to a direct message and dismiss leads to a
        // group.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showNewChatMenu = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showNewChatMenu = false; showNewDirectDialog = true
                }) { androidx.compose.material3.Text("Mensaje directo") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showNewChatMenu = false; showNewGroupDialog = true
                }) { androidx.compose.material3.Text("Grupo / Comunidad") }
            },
            title = { androidx.compose.material3.Text("Nuevo chat") },
            text = { androidx.compose.material3.Text("Elegí el tipo de conversación") }
        )
    }

    // Eventos de otro usuario.
    (userEventsFor)?.let { who ->
        UserEventsDialog(
            title = "Eventos de $who",
            onLoad = { viewModel.loadUserEvents(who) },
            onDismiss = { viewModel.closeUserEvents() },
            onOpen = { viewModel.openEvent(it) }
        )
    }

    // Detalle del evento abierto.
    (viewingEventId)?.let { eid ->
        EventDetailDialog(
            eventId = eid,
            onDismiss = { viewModel.closeEvent() },
            onLoad = { viewModel.loadEventDetail(it) },
            onRsvp = { id, going -> viewModel.setRsvp(id, going) },
            onOpenProfile = { handle -> viewModel.openProfile(handle) },
            onDelete = { viewModel.deleteEvent(it) },
            onShare = { viewModel.shareEvent(eid) },
            onOpenMap = { lat, lng ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng")))
            }
        )
    }

    // Vault de historias para armar highlights.
    if (isVaultOpen) {
        HighlightVaultSheet(
            onLoad = { viewModel.loadVault() },
            onDismiss = { viewModel.closeVault() },
            onAdd = { title, ids, done -> viewModel.addHighlight(context, title, ids, done) }
        )
    }

    // Confirming deletes the highlight and then clears the target. Cancel or an outside tap only
    // clears it, so nothing is deleted.
    highlightToDelete?.let { h ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { highlightToDelete = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    viewModel.deleteHighlight(h); highlightToDelete = null
                }) { androidx.compose.material3.Text("Eliminar", color = androidx.compose.ui.graphics.Color(0xFFFF4444)) }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { highlightToDelete = null }) {
                    androidx.compose.material3.Text("Cancelar")
                }
            },
            title = { androidx.compose.material3.Text("¿Eliminar \"${h.title}\"?") },
            text = { androidx.compose.material3.Text("Se eliminará el highlight y su portada.") }
        )
    }

    // This reuses the direct-chat picker under another title. Picking a user opens a direct
    // conversation and closes the search, the same as the new-direct dialog.
    if (showUserSearch) {
        NewDirectChatDialog(
            title = "Buscar personas",
            onDismiss = { showUserSearch = false },
            onSearch = viewModel::searchUsers,
            onPick = { user ->
                viewModel.openDirect(user)
                showUserSearch = false
            }
        )
    }

    // Perfil de otro usuario.
    (viewedProfile)?.let { profil ->
        UserProfileDialog(
            profile = profil,
            onDismiss = { viewModel.closeProfile() },
            onRefresh = { viewModel.refreshViewedProfile() },
            onFollow = { viewModel.toggleFollow(profil) },
            onMessage = { viewModel.openChatWith(profil) },
            onShare = { viewModel.shareProfile(profil) },
            onEvents = { viewModel.openUserEvents(profil.handle) },
            onMedia = { item -> viewModel.openMedia(item) },
            onHighlight = { h -> viewModel.openHighlight(profil, h) }
        )
    }

    // Lista de seguidores/siguiendo.
    (followList)?.let { (handle, isFollowers) ->
        FollowListDialog(
            title = if (isFollowers) "Seguidores" else "Siguiendo",
            onLoad = { viewModel.loadFollowList(handle, isFollowers) },
            onDismiss = { viewModel.closeFollowList() },
            onOpen = { u -> viewModel.openProfile(u) }
        )
    }

    // Configuración de la cuenta.
    if (isSettingsOpen) {
        SettingsSheet(
            profile = userProfile,
            onDismiss = { viewModel.closeSettings() },
            onToggleVisibility = { isPrivate, isCreator ->
                viewModel.updateSettings(isPrivate, isCreator)
            },
            onLoadCreatorStatus = { viewModel.loadCreatorStatus() },
            onLoadRequests = { viewModel.loadFollowRequests() },
            onRespondRequest = { id, accept ->
                viewModel.respondFollowRequest(id, accept)
            },
            onSendVerify = { viewModel.sendVerifyEmailCode() },
            onConfirmVerify = { code -> viewModel.confirmVerifyEmailCode(code) },
            onChangePassword = { cur, newPass -> viewModel.changePassword(cur, newPass) },
            onOnlineVisibility = { show -> viewModel.setOnlineVisibility(show) },
            onLoadLikes = { viewModel.loadMyLikes() },
            onLoadBookmarks = { viewModel.loadMyBookmarks() },
            onLoadAccounts = { viewModel.getSavedAccounts() },
            onSwitchAccount = { account -> viewModel.switchAccount(account) },
            onRemoveAccount = { id -> viewModel.removeSavedAccount(id) },
            onAddAccount = { viewModel.addAccount() },
            onLogout = { viewModel.logout(context) }
        )
    }

    // Agregar personas al grupo.
    addMembersFor?.let { conv ->
        AddMembersDialog(
            onDismiss = { addMembersFor = null },
            onLoad = { viewModel.loadGroupMembers(conv.id) },
            onLoadFriends = viewModel::loadFriends,
            onSearch = viewModel::searchUsers,
            onAdd = { ids ->
                viewModel.addMembers(context, conv, ids) {
                    // The dialog closes only inside the addMembers callback, so it stays open
                    // until that callback runs. Bumping membersVersion hands MainTabsContent a
                    // changed value each time members are added, even if the conversation is the
                    // same.
                    membersVersion++
                    addMembersFor = null
                }
            }
        )
    }

    // A non-null composerMode means the composer is open. closeComposer is the only dismiss path
    // shown.
    composerMode?.let { mode ->
        PostComposerSheet(
            mode = mode,
            onDismiss = { viewModel.closeComposer() },
            onPublish = { uri, caption, kind, visibility, done ->
                viewModel.publishPost(context, uri, caption, kind, visibility, done)
            }
        )
    }

    // Visor de historias.
    viewingStories?.let { group ->
        StoryViewerDialog(
            group = group,
            onDismiss = { viewModel.closeStories() },
            onSeen = { id -> viewModel.markStorySeen(id) },
            onReact = { id, like -> viewModel.reactStory(id, like) },
            onReply = { msg -> viewModel.replyStory(msg) }
        )
    }

    // Onboarding de permisos.
    if (needsPermissionPrompt) {
        PermissionsOnboardingDialog(onDone = { viewModel.permissionsHandled() })
    }

    // Ticket con el código QR dinámico
    (selectedEventForTicket)?.let { event ->
        val token = activeQrToken
        // Token and connection state are read here on each recomposition, so a refreshed token or
        // a dropped connection redraws the open ticket.
        val connected = isWsConnected

        // onDismiss runs the sheet's hide animation before closeTicket, because clearing the
        // ticket first would remove the sheet before it slides out. invokeOnCompletion also fires
        // if the launch is cancelled, so the ticket is still cleared when the hide is interrupted.
        QrTicketBottomSheet(
            event = event,
            token = token,
            isConnected = connected,
            sheetState = sheetState,
            onDismiss = {
                scope.launch { sheetState.hide() }.invokeOnCompletion { viewModel.closeTicket() }
            },
            onRefresh = { viewModel.refreshQrToken(context) }
        )
    }

    // Follow-request notifications open the sender's profile. Every other kind is opened through
    // its notification id.
    if (isNotificationsOpen) {
        NotificationsBottomSheet(
            notifications = notifications,
            onDismiss = { viewModel.closeNotifications() },
            onOpen = { id -> viewModel.openNotification(id) },
            onMarkAll = { viewModel.markAllRead() },
            onClear = { viewModel.clearNotifications() },
            onOpenItem = { app ->
                if (app.kind == "follow_request") viewModel.openProfile(app.senderHandle)
                else viewModel.openNotification(app.id)
            }
        )
    }

    // Comentarios del post
    (activeCommentsPost)?.let { post ->
        val threads = postComments[post.id] ?: emptyList()

        // A post with no entry in postComments shows an empty thread rather than nothing.
        CommentsBottomSheet(
            post = post,
            comments = threads,
            profile = userProfile,
            onDismiss = { viewModel.closeComments() },
            onSend = { text ->
                viewModel.sendComment(text)
            }
        )
    }

    // Crear un nuevo evento
    if (isCreateEventOpen) {
        CreateEventBottomSheet(
            onDismiss = { viewModel.closeCreateEvent() },
            onPublish = { draft ->
                viewModel.createEvent(context, draft)
            },
            onLoadFriends = viewModel::loadFriends,
            onSearch = viewModel::searchUsers
        )
    }

    // Escáner QR para validar entradas
    if (isQrScannerOpen) {
        // The event id is collected only while the scanner is open. Each scan passes the value
        // from the latest recomposition.
        val scanningEventId by viewModel.scanningForEventId.collectAsState()
        QrScannerDialog(
            onDismiss = { viewModel.closeQrScanner() },
            onScanned = { scannedUuid ->
                viewModel.onQrScanned(context, scope, scanningEventId, scannedUuid)
            }
        )
    }

    // Editor de perfil y avatar
    if (isProfileEditorOpen) {
        ProfileEditorBottomSheet(
            profile = userProfile,
            onDismiss = { viewModel.closeProfileEditor() },
            onSave = { nombre, bio, local, tipoDoc ->
                viewModel.saveProfile(context, nombre, bio, local, tipoDoc)
            },
            onAvatar = { uri, done -> viewModel.uploadAvatar(context, uri, done) },
        )
    }

    // Visor de medios de la grilla
    (activeMediaViewer)?.let { viewerItem ->
        // Versión más reciente del ítem: tablero propio, luego posts del perfil visitado
        val item = userProfile.boardItems.firstOrNull { it.id == viewerItem.id }
            ?: viewedProfile?.posts?.firstOrNull { it.id == viewerItem.id }
            ?: viewerItem
        // The item is looked up again on every recomposition, so edits show up while the viewer is
        // open. The order is: own board first, then posts of the visited profile, then the item
        // stored when the viewer opened.
        val thread = boardComments[item.id] ?: emptyList()
        // Solo los ítems del tablero propio se pueden borrar
        val isOwnItem = userProfile.boardItems.any { it.id == item.id }

        // onDelete is null unless the resolved item's id is on the user's own board. The viewer
        // then gets no delete action for other people's media.
        MediaViewerDialog(
            item = item,
            comments = thread,
            profile = userProfile,
            onDismiss = { viewModel.closeMediaViewer() },
            onSend = { text ->
                viewModel.sendBoardComment(text)
            },
            onEdit = { commentId, text ->
                viewModel.editBoardComment(commentId, text)
            },
            onDelete = if (isOwnItem) {
                { viewModel.deleteBoardItem(item) }
            } else null,
        )
    }
}
