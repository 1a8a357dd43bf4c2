/*
 * Hosts the app's Compose UI in one activity. Before content is set, it applies the saved theme
 * mode, high contrast and text scale, and it hands deep-link paths and push extras to the view
 * model, removing them from the intent once used. WaijepApp reads the view model's flows and shows
 * a splash, the login or password-reset screens, or the main scaffold. Each dialog and sheet is
 * drawn only while its flag or nullable value, held in the view model or in local state, is set.
 * MainContent picks the central screen: an open contact profile first, then an open chat, then the
 * selected tab. Most of the small private functions at the end forward one click to one or a few
 * view-model calls.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.AppPalette
import com.example.ui.theme.OnyxBlack
import com.example.ui.theme.WaijepTheme
import com.example.waijep.data.AppState
import com.example.waijep.data.SettingsPreferenceManager
import com.example.waijep.model.AppUser
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.EventCard
import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.NavigationTab
import com.example.waijep.model.SpotlightEvent
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import com.example.waijep.ui.AppIntent
import com.example.waijep.ui.PermissionsOnboardingDialog
import com.example.waijep.ui.WaijepViewModel
import com.example.waijep.ui.auth.AuthScreen
import com.example.waijep.ui.auth.ForgotPasswordScreen
import com.example.waijep.ui.components.QrTicketBottomSheet
import com.example.waijep.ui.components.SplashScreen
import com.example.waijep.ui.events.CreateEventBottomSheet
import com.example.waijep.ui.events.EventDetailDialog
import com.example.waijep.ui.events.EventsScreen
import com.example.waijep.ui.events.QrScannerDialog
import com.example.waijep.ui.events.UserEventsDialog
import com.example.waijep.ui.feed.CommentsBottomSheet
import com.example.waijep.ui.feed.FeedScreen
import com.example.waijep.ui.feed.StoryViewerDialog
import com.example.waijep.ui.messaging.AddMembersDialog
import com.example.waijep.ui.messaging.ContactProfileScreen
import com.example.waijep.ui.messaging.MessagingListScreen
import com.example.waijep.ui.messaging.NewDirectChatDialog
import com.example.waijep.ui.messaging.NewGroupDialog
import com.example.waijep.ui.messaging.RealtimeChatScreen
import com.example.waijep.ui.messaging.SmsDispatcherSheet
import com.example.waijep.ui.notifications.NotificationsBottomSheet
import com.example.waijep.ui.post.PostComposerSheet
import com.example.waijep.ui.profile.FollowListDialog
import com.example.waijep.ui.profile.HighlightVaultSheet
import com.example.waijep.ui.profile.MediaViewerDialog
import com.example.waijep.ui.profile.ProfileEditorBottomSheet
import com.example.waijep.ui.profile.ProfileScreen
import com.example.waijep.ui.profile.UserProfileDialog
import com.example.waijep.ui.settings.SettingsSheet
import com.example.waijep.ui.wips.ShareSheet
import com.example.waijep.ui.wips.WipsScreen
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    
    /**
     * Scoped to this activity's ViewModelStore. The viewModel() default in WaijepApp, composed
     * inside this activity, resolves to the same store, so the intent handler and the composables
     * work on one instance.
     */
    private val viewModel: WaijepViewModel by viewModels()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // New intents for an existing instance take the same path as the launch intent handled in
        // onCreate.
        handlePushIntent(intent)
    }

    /**
     * Two independent steps run in order: a data URI goes to handleLink, then push extras go to
     * handlePush. A null intent skips both. An intent with data and a "type" extra triggers both
     * calls.
     */
    private fun handlePushIntent(intent: Intent?) {
        // Only the URI's path reaches the view model, so scheme, host and query are dropped. For
        // example, a URI with path /p/42 and a query string passes just /p/42.
        intent?.data?.let { uri ->
            viewModel.handleLink(uri.path)
            // Cleared once handled, like the push extras below, so a recreation doesn't repeat it.
            intent.data = null
        }
        // Returns early without extras, but the link step above has already run by then.
        val extras = intent?.extras ?: return
        // Without a "type" string the push is ignored and the extras stay on the intent. The other
        // three values may each be null and are passed as read.
        val type = extras.getString("type") ?: return
        viewModel.handlePush(
            type,
            extras.getString("conversation_id"),
            extras.getString("target_type"),
            extras.getString("target_id"),
        )
        // Only these four keys are removed; any other extras remain on the intent.
        listOf("type", "conversation_id", "target_type", "target_id").forEach {
            intent.removeExtra(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag is true from here until onStop, which is the span in which the activity is
        // started.
        AppState.isForeground = true
    }

    override fun onStop() {
        // Cleared before calling super, mirroring onStart, which sets it after super.
        AppState.isForeground = false
        super.onStop()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars. The Material3 Scaffold below passes the
        // system-bar insets to its content through its padding.
        enableEdgeToEdge()
        // Aplica el modo de tema y el alto contraste guardados antes de setContent.
        val initialPrefs = SettingsPreferenceManager(applicationContext)
        // AppPalette is set from the stored preferences before setContent, so anything reading it
        // during the first composition gets the saved theme mode and contrast.
        AppPalette.themeMode = initialPrefs.themeMode
        AppPalette.highContrast = initialPrefs.highContrast
        // Runs on every onCreate and before setContent, so the view model already holds the link
        // or push request when the UI is first composed.
        handlePushIntent(intent)
        setContent {
            WaijepTheme {
                // Remembered so the preference manager is built once for this composition instead
                // of on every recomposition.
                val prefs = remember { SettingsPreferenceManager(applicationContext) }
                // Escala el texto multiplicando fontScale por el tamaño elegido en ajustes.
                val baseDensity = LocalDensity.current
                // Worked example: with a system fontScale of 1.15 and a chosen scale of 1.2, text
                // is laid out at fontScale 1.38.
                val textScale = prefs.textSize.scale
                // Only fontScale is replaced. Density keeps the base value, so dp sizes are
                // unchanged and only sp text grows or shrinks.
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        density = baseDensity.density,
                        fontScale = baseDensity.fontScale * textScale
                    )
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        WaijepApp()
                    }
                }
            }
        }
    }
}

// Raíz de la app: splash, autenticación o pantalla principal con sus diálogos y sheets.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaijepApp(viewModel: WaijepViewModel = viewModel()) {
    // Captured once here and reused by every Toast, intent launch and helper below that needs a
    // Context.
    val context = LocalContext.current
    // Tied to this composable's lifetime; the ticket sheet's hide animation is launched in it.
    val scope = rememberCoroutineScope()
    // Only these three flows are collected before the auth branch. Every other flow is collected
    // after the early returns, so only once a session exists.
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val isBootstrapping by viewModel.isBootstrapping.collectAsState()
    // Also the base of the share link built for ShareSheet further down.
    val serverEndpoint by viewModel.serverEndpoint.collectAsState()

    // Mostramos los errores del ViewModel como Toast
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector runs for as long as WaijepApp stays composed. It sits
        // before the early returns, which means errors are toasted on the splash and auth screens
        // too. Each message shows a short Toast.
        viewModel.errors.collect { errorMsg ->
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
        }
    }

    // ── Splash mientras se prepara la sesión ya iniciada ──
    if (isLoggedIn && isBootstrapping) {
        // Logged in but still bootstrapping shows only the splash. Logged out goes to the auth
        // branch whatever isBootstrapping says.
        SplashScreen()
        // Returning here keeps the BackHandler, the Scaffold and every sheet below out of
        // composition during bootstrap.
        return
    }

    if (!isLoggedIn) {
        // Remembered inside this branch, so it is dropped when the branch leaves composition.
        // After a login and a later logout, the form starts on login again.
        var showForgotPassword by remember { mutableStateOf(false) }

        if (showForgotPassword) {
            // The screen drives the reset through the three view-model calls. onDone only flips
            // the local flag back to the login form.
            ForgotPasswordScreen(
                onDone = { showForgotPassword = false },
                requestCode = { email -> viewModel.requestPasswordReset(email) },
                confirmCode = { email, code -> viewModel.confirmPasswordReset(email, code) },
                setNewPassword = { email, token, newPw -> viewModel.finishPasswordReset(email, token, newPw) }
            )
        } else {
            // The lambda receives the fields as isRegister, name, handle, email and password.
            // authenticateAndReport takes email and password before name and handle, so the order
            // changes in this call.
            AuthScreen(
                serverEndpoint = serverEndpoint,
                onSubmit = { isRegister, name, handle, email, password, onResult ->
                    authenticateAndReport(viewModel, context, isRegister, email, password, name, handle, onResult)
                },
                onServerChange = { endpoint -> updateServerEndpoint(viewModel, context, endpoint) },
                onForgotPassword = { showForgotPassword = true }
            )
        }
        // Nothing past this point is composed until the user is logged in.
        return
    }

    // From here on, each StateFlow is collected with collectAsState, so any emission recomposes
    // WaijepApp and redraws the overlays that depend on it.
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
    // Recomputed on every recomposition from the current list. For example, three notifications
    // with one read gives 2.
    val unreadNotificationsCount = notifications.count { !it.isRead }
    val activeCommentsPost by viewModel.activeCommentsPost.collectAsState()
    val postComments by viewModel.postComments.collectAsState()
    val boardComments by viewModel.boardComments.collectAsState()
    val isCreateEventOpen by viewModel.isCreateEventOpen.collectAsState()
    val isQrScannerOpen by viewModel.isQrScannerOpen.collectAsState()
    val isProfileEditorOpen by viewModel.isProfileEditorOpen.collectAsState()
    val activeMediaViewer by viewModel.activeMediaViewer.collectAsState()
    val isSmsDispatcherOpen by viewModel.isSmsDispatcherOpen.collectAsState()
    val phoneNumberInput by viewModel.phoneNumberInput.collectAsState()
    val sentSmsList by viewModel.sentSmsList.collectAsState()
    // skipPartiallyExpanded opens the sheet fully. This state is handed only to the ticket sheet,
    // whose dismiss hides it before closing.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // ── Diálogos de chats/grupos ──
    var showNewDirectDialog by remember { mutableStateOf(false) }
    // These local flags use remember, not rememberSaveable, so an activity recreation resets them
    // to closed.
    var showNewGroupDialog by remember { mutableStateOf(false) }
    // Grupo al que se agregan miembros (null = diálogo cerrado)
    var addMembersFor by remember { mutableStateOf<ConversationItem?>(null) }

    // Opens a person search that reuses NewDirectChatDialog, separate from the new-direct-chat
    // flag above.
    var showUserSearch by remember { mutableStateOf(false) }
    // Non-null shows ShareSheet for this post, and null closes it.
    var sharingPost by remember { mutableStateOf<FeedPost?>(null) }
    var showNewChatMenu by remember { mutableStateOf(false) }
    // Holds the highlight awaiting confirmation. It is set through the onDeleteHighlight callback
    // handed to MainTabsContent.
    var highlightToDelete by remember { mutableStateOf<Highlight?>(null) }
    // Kept as holder objects rather than delegated values, so they can be passed down and written
    // from inside the tab content and from the add-members callback.
    val groupMembers = remember { mutableStateOf<List<AppUser>>(emptyList()) }
    // The number itself has no meaning; each increment just gives a new value to anything keyed on
    // it.
    val membersVersion = remember { mutableStateOf(0) }

    // True when the topmost active screen/sheet is a sub-view (not the base Feed screen).
    // Enables the BackHandler below.
    val isAnySubViewOrModalActive = activeMediaViewer != null || isQrScannerOpen || isCreateEventOpen ||
            isProfileEditorOpen || isNotificationsOpen || activeCommentsPost != null || selectedEventForTicket != null ||
            viewingContactProfile != null || activeConversation != null || currentTab != NavigationTab.FEED

    // ── Interceptor de Navegación Nativa (botón Atrás físico del celular) ────────
    // Al realizar el ir atrás, clausuramos capa por capa sin destruir el ViewModel
    BackHandler(enabled = isAnySubViewOrModalActive) {
        // Branches are checked top to bottom, so one press closes only the first open layer. For
        // example, with comments open on the Events tab, the first press closes comments and the
        // second returns to Feed. With nothing open on Feed, the handler is disabled and the
        // system handles back.
        when {
            activeMediaViewer != null -> viewModel.closeMediaViewer()
            isQrScannerOpen -> viewModel.closeQrScanner()
            isCreateEventOpen -> viewModel.closeCreateEventModal()
            isProfileEditorOpen -> viewModel.closeProfileEditor()
            isNotificationsOpen -> viewModel.closeNotifications()
            activeCommentsPost != null -> viewModel.closeComments()
            selectedEventForTicket != null -> viewModel.closeTicketModal()
            viewingContactProfile != null -> viewModel.closeContactProfile()
            // Reached only when no media viewer, scanner, editor, notification, comment, ticket or
            // contact-profile layer is open above the chat.
            activeConversation != null -> viewModel.closeConversation()
            else -> viewModel.selectTab(NavigationTab.FEED)
        }
    }

    // The top bar, bottom bar and FAB each receive currentTab, activeConversation and
    // viewingContactProfile. The Scaffold's padding reaches MainTabsContent as paddingValues.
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

    // The dialogs and sheets below are composed after and outside the Scaffold. Each appears only
    // while its flag or nullable value is set.
    if (showNewDirectDialog) {
        // Both pick paths clear the flag after starting the chat. For a phone number, the number
        // is written to the view model's phone input before openDirectChatWithPhone, which takes
        // no arguments.
        NewDirectChatDialog(
            onDismiss = { showNewDirectDialog = false },
            onSearch = viewModel::searchUsers,
            onPick = { user ->
                viewModel.startDirectChat(user.handle)
                showNewDirectDialog = false
            },
            onPickPhone = { phone ->
                viewModel.setPhoneNumberInput(phone)
                viewModel.openDirectChatWithPhone()
                showNewDirectDialog = false
            }
        )
    }

    if (showNewGroupDialog) {
        // createGroup receives the name and ids exactly as the dialog returns them. The dialog
        // closes right after the call without waiting for a result.
        NewGroupDialog(
            onDismiss = { showNewGroupDialog = false },
            loadFriends = viewModel::loadFriends,
            onSearch = viewModel::searchUsers,
            onCreate = { name, ids ->
                viewModel.createGroup(name, ids)
                showNewGroupDialog = false
            }
        )
    }

    // SMS de teléfono a teléfono.
    if (isSmsDispatcherOpen) {
        // Its visibility and the phone text live in the view model, unlike the local chat-dialog
        // flags above.
        SmsDispatcherSheet(
            phoneNumber = phoneNumberInput,
            onPhoneNumberChange = viewModel::setPhoneNumberInput,
            sentSms = sentSmsList,
            onSend = { phone, name, text -> viewModel.sendSms(phone, name, text) },
            onDismiss = { viewModel.closeSmsDispatcher() }
        )
    }

    // Sheet: compartir publicación en un chat.
    sharingPost?.let { post ->
        ShareSheet(
            link = "$serverEndpoint/p/${post.id}",
            conversations = (directs + groups).sortedByDescending { it.lastAtMs },
            onSend = { conv -> viewModel.sharePost(conv.id, post.id) },
            onDismiss = { sharingPost = null }
        )
    }

    // Menú "Nuevo chat".
    if (showNewChatMenu) {
        // Both buttons are choices, not confirm and cancel: each closes the menu and opens its
        // dialog. Tapping outside closes the menu without opening either.
        AlertDialog(
            onDismissRequest = { showNewChatMenu = false },
            confirmButton = {
                TextButton(onClick = {
                    showNewChatMenu = false; showNewDirectDialog = true
                }) { Text("Mensaje directo") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showNewChatMenu = false; showNewGroupDialog = true
                }) { Text("Grupo / Comunidad") }
            },
            title = { Text("Nuevo chat") },
            text = { Text("Elegí el tipo de conversación") }
        )
    }

    // Eventos de otro usuario.
    (userEventsFor)?.let { who ->
        UserEventsDialog(
            title = "Eventos de $who",
            load = { viewModel.loadUserEvents(who) },
            onDismiss = { viewModel.closeUserEvents() },
            onEventClick = { openEventFromUserEvents(viewModel, it) }
        )
    }

    // Detalle del evento abierto.
    (viewingEventId)?.let { eid ->
        EventDetailDialog(
            eventId = eid,
            onDismiss = { viewModel.closeEvent() },
            load = { viewModel.loadEventDetail(it) },
            setRsvp = { id, going -> viewModel.setRsvp(id, going) },
            onUserClick = { handle -> openProfileFromEvent(viewModel, handle) },
            onDeleteEvent = { viewModel.deleteEvent(it) },
            onShare = { viewModel.shareEvent(eid) },
            onOpenDirections = { lat, lng -> openMapLocation(context, lat, lng) },
            onScanTickets = { openQrScannerWithId(viewModel, eid) }
        )
    }

    // Vault de historias para armar highlights.
    if (isVaultOpen) {
        // The sheet's done callback is passed into createHighlightAction, which calls it with the
        // view model's result.
        HighlightVaultSheet(
            loadVault = { viewModel.loadVault() },
            onDismiss = { viewModel.closeVault() },
            onCreate = { title, ids, done -> createHighlightAction(viewModel, context, title, ids, done) }
        )
    }

    // The deletion runs only from the confirm button. Confirm, cancel and an outside tap all clear
    // the pending highlight.
    highlightToDelete?.let { h ->
        AlertDialog(
            onDismissRequest = { highlightToDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteHighlight(h.id); highlightToDelete = null
                }) { Text("Eliminar", color = androidx.compose.ui.graphics.Color(0xFFFF4444)) }
            },
            dismissButton = {
                TextButton(onClick = { highlightToDelete = null }) {
                    Text("Cancelar")
                }
            },
            title = { Text("¿Eliminar \"${h.title}\"?") },
            text = { Text("Se eliminará el highlight y su portada.") }
        )
    }

    // Same dialog as the direct chat, given a title and no onPickPhone. Picking a user opens their
    // profile instead of starting a chat.
    if (showUserSearch) {
        NewDirectChatDialog(
            title = "Buscar personas",
            onDismiss = { showUserSearch = false },
            onSearch = viewModel::searchUsers,
            onPick = { user ->
                viewModel.openUserProfile(user.handle)
                showUserSearch = false
            }
        )
    }

    // Perfil de otro usuario.
    (viewedProfile)?.let { profile ->
        UserProfileDialog(
            profile = profile,
            onDismiss = { viewModel.closeUserProfile() },
            onFollowersClick = { openViewedFollowers(viewModel, profile) },
            onFollowClick = { viewModel.toggleFollowViewed() },
            onMessageClick = { messageViewedProfile(viewModel, profile) },
            onFollowingClick = { openViewedFollowing(viewModel, profile) },
            onEventsClick = { viewModel.openUserEvents(profile.handle) },
            onPostClick = { item -> viewModel.openMediaViewer(item) },
            onHighlightClick = { h -> openHighlightFromProfile(viewModel, profile, h) }
        )
    }

    // Lista de seguidores/siguiendo.
    (followList)?.let { (handle, isFollowers) ->
        FollowListDialog(
            title = if (isFollowers) "Seguidores" else "Siguiendo",
            onLoad = { viewModel.loadFollowList(handle, isFollowers) },
            onDismiss = { viewModel.closeFollowList() },
            onOpen = { u -> openFollowListProfile(viewModel, u) }
        )
    }

    // Configuración de la cuenta.
    if (isSettingsOpen) {
        // Each settings action maps to one view-model call. Logout goes through logoutClick, which
        // also gets the context.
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
            onLoadAccounts = { viewModel.savedAccounts() },
            onSwitchAccount = { account -> viewModel.switchAccount(account) },
            onRemoveAccount = { id -> viewModel.removeSavedAccount(id) },
            onAddAccount = { viewModel.addAccount() },
            onLogout = { logoutClick(viewModel, context) }
        )
    }

    // Agregar personas al grupo.
    addMembersFor?.let { conv ->
        AddMembersDialog(
            onDismiss = { addMembersFor = null },
            loadMembers = { viewModel.loadGroupMembers(conv.id) },
            loadFriends = viewModel::loadFriends,
            onSearch = viewModel::searchUsers,
            onAdd = { ids ->
                viewModel.addGroupMembers(conv.id, ids) { ok ->
                    if (ok) Toast.makeText(context, "Personas añadidas al grupo", Toast.LENGTH_SHORT).show()
                    // The dialog closes only inside the addGroupMembers callback, so it stays open
                    // until that callback runs. Bumping membersVersion hands MainTabsContent a
                    // changed value each time members are added, even if the conversation is the
                    // same.
                    membersVersion.value++
                    addMembersFor = null
                }
            }
        )
    }

    // A non-null composerMode opens the composer in that mode. Publishing goes to publishPost
    // along with the context and the sheet's done callback.
    composerMode?.let { mode ->
        PostComposerSheet(
            initialMode = mode,
            onDismiss = { viewModel.closeComposer() },
            onPublish = { uri, kind, caption, withLocation, done ->
                publishPost(viewModel, context, uri, kind, caption, withLocation, done)
            }
        )
    }

    // Visor de historias.
    viewingStories?.let { group ->
        StoryViewerDialog(
            group = group,
            onDismiss = { viewModel.closeStories() },
            onSeen = { id -> viewModel.markStoryViewed(id) },
            onLike = { id, like -> viewModel.setStoryLiked(id, like) },
            onDelete = { id -> viewModel.deleteStory(id) },
            onReply = { msg -> viewModel.replyStory(msg) }
        )
    }

    // Onboarding de permisos.
    if (needsPermissionPrompt) {
        // Stays over the main UI until permissionPromptFinished is called and the view model's
        // flag turns false.
        PermissionsOnboardingDialog(onFinished = { viewModel.permissionPromptFinished() })
    }

    // Ticket con el código QR dinámico
    (selectedEventForTicket)?.let { event ->
        val token = activeQrToken
        // Both values come from collected state, so the sheet is recomposed with a new token or
        // connection status as they change.
        val connected = isWsConnected

        // Dismiss first runs the hide animation, and only when that job completes does it close
        // the ticket in the view model. This keeps the event non-null, and the sheet composed,
        // while it slides away.
        QrTicketBottomSheet(
            event = event,
            token = token,
            isConnected = connected,
            sheetState = sheetState,
            onDismiss = {
                scope.launch { sheetState.hide() }.invokeOnCompletion { viewModel.closeTicketModal() }
            },
            onRefresh = { refreshTicketToken(viewModel, context) }
        )
    }

    if (isNotificationsOpen) {
        // onOpen looks the id up in the current list and does nothing if it is absent. onOpenItem
        // closes the sheet and opens the sender's profile for a follow_request; every other kind
        // goes to handleNotificationClick.
        NotificationsBottomSheet(
            notifications = notifications,
            onDismiss = { viewModel.closeNotifications() },
            onOpen = { id -> notifications.firstOrNull { it.id == id }?.let { viewModel.handleNotificationClick(it) } },
            onMarkAll = { viewModel.markAllNotificationsAsRead() },
            onClear = { viewModel.clearAllNotifications() },
            onOpenItem = { app ->
                if (app.kind == "follow_request") { viewModel.closeNotifications(); viewModel.openUserProfile(app.senderHandle) }
                else viewModel.handleNotificationClick(app)
            }
        )
    }

    // Comentarios del post
    (activeCommentsPost)?.let { post ->
        val threads = postComments[post.id] ?: emptyList()

        // Threads come from a map keyed by post id, and a post with no entry shows an empty list.
        // addComment receives only the text.
        CommentsBottomSheet(
            post = post,
            comments = threads,
            profile = userProfile,
            onDismiss = { viewModel.closeComments() },
            onSend = { text ->
                viewModel.addComment(text)
            }
        )
    }

    // Crear un nuevo evento
    if (isCreateEventOpen) {
        // The submitted draft goes to createEventAndReport along with the context. Friends and
        // search are passed through as function references.
        CreateEventBottomSheet(
            onDismiss = { viewModel.closeCreateEventModal() },
            onSubmit = { draft ->
                createEventAndReport(viewModel, context, draft)
            },
            loadFriends = viewModel::loadFriends,
            onSearch = viewModel::searchUsers
        )
    }

    // Escáner QR para validar entradas
    if (isQrScannerOpen) {
        // Collected inside the if, so the scanning event id is observed only while the scanner is
        // open.
        val scanningEventId by viewModel.scanningForEventId.collectAsState()
        QrScannerDialog(
            onDismiss = { viewModel.closeQrScanner() },
            onScanned = { scannedUuid ->
                onCodeScanned(context, scope, mutableStateOf(scanningEventId), viewModel, scannedUuid)
            }
        )
    }

    // Editor de perfil y avatar
    if (isProfileEditorOpen) {
        // Saving and avatar upload go through helpers that take the context. The avatar helper
        // receives the sheet's done callback as its first argument.
        ProfileEditorBottomSheet(
            userProfile = userProfile,
            onDismiss = { viewModel.closeProfileEditor() },
            onSaveProfile = { name, handle, bio, avatarUrl ->
                saveProfileEdits(viewModel, context, name, handle, bio, avatarUrl)
            },
            onAvatarPicked = { uri, done -> uploadAvatarAndReport(done, viewModel, context, uri) },
        )
    }

    // Visor de medios de la grilla
    (activeMediaViewer)?.let { viewerItem ->
        // Versión más reciente del ítem: tablero propio, luego posts del perfil visitado
        val item = userProfile.boardItems.firstOrNull { it.id == viewerItem.id }
            ?: viewedProfile?.posts?.firstOrNull { it.id == viewerItem.id }
            ?: viewerItem
        // Looked up with the resolved item's id, so the thread matches the copy being shown. An id
        // with no entry gives an empty thread.
        val thread = boardComments[item.id] ?: emptyList()
        // Solo los ítems del tablero propio se pueden borrar
        val isOwnItem = userProfile.boardItems.any { it.id == item.id }

        // onDelete is passed as null for items not on the user's own board. For own items it
        // deletes the item and closes the viewer through deleteMediaAndClose.
        MediaViewerDialog(
            item = item,
            comments = thread,
            profile = userProfile,
            onDismiss = { viewModel.closeMediaViewer() },
            onSend = { text ->
                viewModel.addBoardComment(item.id, text)
            },
            onEdit = { commentId, text ->
                viewModel.editBoardComment(commentId, text)
            },
            onDelete = if (isOwnItem) {
                { deleteMediaAndClose(viewModel, item) }
            } else null,
            onLike = { onLikePost(viewModel, item.id) },
        )
    }
}

// Picks which screen to show for the current tab, open chat or contact profile.
@Composable
internal fun AnimatedContentScope.MainContent(
    viewModel: WaijepViewModel,
    userProfile: State<UserProfile>,
    context: Context,
    viewingContactProfile: State<ConversationItem?>,
    directs: State<List<ConversationItem>>,
    groups: State<List<ConversationItem>>,
    onOpenGroupMembers: (ConversationItem) -> Unit,
    groupMembers: MutableState<List<AppUser>>,
    membersVersion: MutableState<Int>,
    activeConversation: State<ConversationItem?>,
    activeChatMessages: State<Map<String, List<ChatMessage>>>,
    feedStream: State<List<FeedStreamItem>>,
    stories: State<List<StoryGroup>>,
    confirmedEvents: State<List<ConfirmedEvent>>,
    wips: State<List<FeedPost>>,
    onShare: (FeedPost) -> Unit,
    onNewChat: () -> Unit,
    highlights: State<List<Highlight>>,
    onDeleteHighlight: (Highlight) -> Unit,
    state: Triple<NavigationTab, Boolean, Boolean>,
) {
// The two booleans decide precedence before the tab is looked at.
val (tab, isChatOpen, isContactProfileOpen) = state

// The first matching branch wins. A true flag without a matching non-null value falls through: for
// example, isChatOpen with no active conversation shows the screen for the current tab.
when {
    isContactProfileOpen && viewingContactProfile.value != null -> {
        // Prefer the up-to-date entry from the conversation lists over the stored snapshot
        val contact = viewingContactProfile.value!!.let { viewing ->
            (directs.value + groups.value).firstOrNull { it.id == viewing.id } ?: viewing
        }
        // members is whatever the holder currently contains. The effect below replaces it after
        // each load, and a removal bumps the counter only when the callback reports success.
        ContactProfileScreen(
            conversation = contact,
            onBack = viewModel::closeContactProfile,
            onBlockUser = viewModel::blockContact,
            onReportUser = { viewModel.reportConversation(contact) },
            onAddMembers = {
                onOpenGroupMembers(contact)
            },
            members = groupMembers.value,
            onRemoveMember = { member: AppUser ->
                viewModel.removeMemberFromGroup(contact.id, member) { if (it) membersVersion.value++ }
            },
            onToggleFollow = { toggleFollowContact(viewModel, contact) },
        )
        // Reading the counter here makes this branch depend on it, so every bump recomposes and
        // re-keys the effect.
        val version = membersVersion.value
        // Opening another contact or bumping the counter cancels any load still running and starts
        // a new one.
        LaunchedEffect(contact.id, version) {
            if (contact.isGroup) {
                // Read before the fetch. A null id skips the self-entry step below.
                val activeUserId = viewModel.getCurrentUserId()
                groupMembers.value = viewModel.loadGroupMembers(contact.id)
                // If the fetched list lacks the current user, one entry built from the own profile
                // is appended. For example, a fetch returning A and B for signed-in user C gives
                // A, B, C.
                if (activeUserId != null && groupMembers.value.none { it.id == activeUserId }) {
                    groupMembers.value = groupMembers.value + AppUser(id = activeUserId, fullName = userProfile.value.fullName, handle = userProfile.value.handle, avatarUrl = userProfile.value.avatarUrl)
                }
            } else {
                // For a direct chat the holder is emptied, so a previous group's members are not
                // shown.
                groupMembers.value = emptyList()
            }
        }
    }
    isChatOpen && activeConversation.value != null -> {
        // As with the contact profile, the entry is looked up by id in the current lists and falls
        // back to the stored one if absent.
        val conv = activeConversation.value!!
            .let { a -> (directs.value + groups.value).firstOrNull { it.id == a.id } ?: a }
        // Messages are a map keyed by conversation id, and a conversation with no entry renders
        // empty.
        val messages = activeChatMessages.value[conv.id] ?: emptyList()
        // onDeleteMessage resolves the id against the messages rendered in this composition and
        // ignores ids it cannot find. onOpenMedia hands the URL to an ACTION_VIEW intent.
        RealtimeChatScreen(
            conversation = conv,
            messages = messages,
            onBack = viewModel::closeConversation,
            onSendMessage = { text, replyTo -> sendChatMessage(viewModel, conv, text, replyTo) },
            onToggleReaction = { message -> viewModel.toggleMessageReaction(conv, message) },
            onDeleteMessage = { messageId -> messages.find { it.id == messageId }?.let { deleteChatMessage(viewModel, conv, it) } },
            onOpenMedia = { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
            onSendImage = { uri -> viewModel.sendImageMessage(conv, uri) },
            onSendVoice = { file, durationMs -> sendChatVoice(viewModel, conv, file, durationMs) },
            onProfileClick = { viewModel.openContactProfile(conv) },
            onSendSticker = { emoji -> sendChatSticker(viewModel, conv, emoji) }
        )
    }
    // The Feed, Events, Wips and Profile screens mostly send actions as AppIntent values through
    // submitEvent, with some direct helper calls mixed in.
    tab == NavigationTab.FEED -> {
        val feedItems = feedStream.value
        val storyItems = stories.value
        FeedScreen(
            feedStream = feedItems,
            onBookmarkClick = { postId -> toggleBookmarkPost(viewModel, postId) },
            onCommentClick = { post -> viewModel.submitEvent(AppIntent.ShowComments(post)) },
            onDeletePost = { post -> deleteFeedPost(viewModel, post) },
            onViewEventClick = { event -> viewModel.submitEvent(AppIntent.OpenSpotlightEvent(event)) },
            stories = storyItems,
            myName = userProfile.value.fullName,
            myAvatarUrl = userProfile.value.avatarUrl,
            onAddStory = { openStoryComposer(viewModel) },
            onOpenStories = { group -> viewModel.submitEvent(AppIntent.OpenStory(group)) },
            onLikeClick = { postId -> toggleLikePost(viewModel, postId) }
        )
    }
    tab == NavigationTab.EVENTS -> {
        val events = confirmedEvents.value
        EventsScreen(
            events = events,
            onRsvpEvent = { event -> viewModel.submitEvent(AppIntent.RsvpEvent(event)) },
            onOpenCreateEvent = { viewModel.submitEvent(AppIntent.StartPublicEventCreation) },
            onOpenDirectsPicker = { viewModel.submitEvent(AppIntent.StartPrivateEventCreation) },
            onOpenTicket = { event -> openTicket(viewModel, event) },
            onOpenEvent = { id -> openEventById(viewModel, id) }
        )
    }
    tab == NavigationTab.WIPS -> {
        val wipsItems = wips.value
        WipsScreen(
            posts = wipsItems,
            onFollow = { post -> followAuthorOfPost(viewModel, post) },
            onLike = { postId -> toggleLikeById(viewModel, postId) },
            onShare = onShare,
            onComment = { post -> viewModel.submitEvent(AppIntent.ShowComments(post)) },
            onAuthorClick = { handle -> openUserProfileByHandle(viewModel, handle) }
        )
    }
    tab == NavigationTab.DIRECTS || tab == NavigationTab.GROUPS -> {
        // Directs and groups are merged and the newest come first. With lastAtMs values of
        // 500, 900 and 200, the order becomes 900, 500, 200.
        val allChats = (directs.value + groups.value).sortedByDescending { it.lastAtMs }
        // The Directs and Groups tabs both show this same merged list under one title.
        MessagingListScreen(
            title = "Chats",
            subtitle = "Directos y grupos",
            items = allChats,
            onOpenChat = viewModel::openConversation,
            onStartNewChat = onNewChat,
            fabLabel = "Nuevo chat"
        )
    }
    tab == NavigationTab.PROFILE -> {
        val profile = userProfile.value
        val highlightItems = highlights.value
        // The share action here sends only the full name as plain text, through a chooser with no
        // title.
        ProfileScreen(
            profile = profile,
            onEditProfileClick = { viewModel.submitEvent(AppIntent.StartProfileEdit) },
            onShareProfileClick = {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, userProfile.value.fullName)
                }
                context.startActivity(Intent.createChooser(shareIntent, null))
            },
            onAddHighlightClick = { viewModel.submitEvent(AppIntent.OpenHighlightPicker) },
            highlights = highlightItems,
            onHighlightClick = { item -> viewModel.submitEvent(AppIntent.OpenHighlight(item, userProfile.value)) },
            onHighlightLongClick = onDeleteHighlight,
            onMediaClick = { item -> viewModel.submitEvent(AppIntent.OpenGridMedia(item)) },
            onFollowersClick = { openFollowersList(viewModel, userProfile) },
            onFollowingClick = { openFollowingList(viewModel, userProfile) },
            onEventsClick = { openUserEventsList(viewModel, userProfile) },
            onSettingsClick = { viewModel.submitEvent(AppIntent.ShowSettingsSheet(userProfile.value)) },
        )
    }
}
}

// Click and dialog handlers of the main app screen, plus two menu-item composables.
private fun closeContactProfileOnDismiss(viewModel: WaijepViewModel) { viewModel.closeContactProfile() }

/**
 * Makes the same single call as the dismiss helper above.
 */
private fun closeContactProfileOnBack(viewModel: WaijepViewModel) { viewModel.closeContactProfile() }

/**
 * The whole conversation is passed, not a handle.
 */
private fun toggleFollowContact(viewModel: WaijepViewModel, contact: ConversationItem) {
    viewModel.toggleFollow(contact)
}

private fun selectAddMembers(contact: ConversationItem, addMembersFor: MutableState<ConversationItem>) {
    addMembersFor.value = contact
}

/**
 * Opens the profile by handle, not by id.
 */
private fun openMemberProfile(viewModel: WaijepViewModel, member: AppUser) {
    viewModel.openUserProfile(member.handle)
}

private fun closeChat(viewModel: WaijepViewModel) { viewModel.closeConversation() }

/**
 * The conversation name is sent along with the id. replyTo may be null.
 */
private fun sendChatMessage(viewModel: WaijepViewModel, conv: ConversationItem, text: String, replyTo: ChatMessage?) {
    viewModel.sendMessage(conv.id, text, conv.name, replyTo)
}

/**
 * Takes the full message rather than its id. MainContent finds the message by id before calling.
 */
private fun deleteChatMessage(viewModel: WaijepViewModel, conv: ConversationItem, message: ChatMessage) {
    viewModel.deleteMessage(conv.id, message)
}

private fun openEventById(viewModel: WaijepViewModel, id: String) {
    viewModel.openEvent(id)
}

private fun openPostById(viewModel: WaijepViewModel, id: String) {
    viewModel.openPost(id)
}

/**
 * Only the conversation id and the emoji string are sent.
 */
private fun sendChatSticker(viewModel: WaijepViewModel, conv: ConversationItem, emoji: String) {
    viewModel.sendSticker(conv.id, emoji)
}

/**
 * The duration is passed in milliseconds, under the name the caller gives as durationMs.
 */
private fun sendChatVoice(viewModel: WaijepViewModel, conv: ConversationItem, file: File, ms: Long) {
    viewModel.sendVoice(conv.id, file, ms)
}

private fun openChatContactProfile(viewModel: WaijepViewModel, conv: ConversationItem) {
    viewModel.openContactProfileFromChat(conv)
}

/**
 * Takes a post id only; the like state is toggled in the view model.
 */
private fun toggleLikePost(viewModel: WaijepViewModel, postId: String) {
    viewModel.toggleLike(postId)
}

private fun toggleBookmarkPost(viewModel: WaijepViewModel, postId: String) {
    viewModel.toggleBookmark(postId)
}

private fun openPostComments(viewModel: WaijepViewModel, post: FeedPost) {
    viewModel.openComments(post)
}

/**
 * Switches to the Events tab.
 */
private fun selectEventsTab(viewModel: WaijepViewModel, spotlight: SpotlightEvent) {
    viewModel.selectTab(NavigationTab.EVENTS)
}

/**
 * Opens the composer with the mode string "STORY".
 */
private fun openStoryComposer(viewModel: WaijepViewModel) { viewModel.openComposer("STORY") }

private fun openStoryGroup(viewModel: WaijepViewModel, group: StoryGroup) {
    viewModel.openStories(group)
}

/**
 * Deletes by id with no confirmation step here.
 */
private fun deleteFeedPost(viewModel: WaijepViewModel, post: FeedPost) {
    viewModel.deletePost(post.id)
}

/**
 * Hands the confirmed event to the view model to open its ticket.
 */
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

private fun sharePostAction(sharingPost: MutableState<FeedPost?>, post: FeedPost) { sharingPost.value = post }

/**
 * Calls followAuthor with the author's handle and the flag fixed to true.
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
 * Passes the own avatar URL along with the highlight.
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

/**
 * The boolean is true here for followers. The following helper below passes false, the same
 * meaning followList's second component carries in WaijepApp.
 */
private fun openFollowersList(viewModel: WaijepViewModel, userProfile: State<UserProfile>) {
    viewModel.openFollowList(userProfile.value.handle, true)
}

private fun openFollowingList(viewModel: WaijepViewModel, userProfile: State<UserProfile>) {
    viewModel.openFollowList(userProfile.value.handle, false)
}

/**
 * Uses the signed-in user's own handle.
 */
private fun openUserEventsList(viewModel: WaijepViewModel, userProfile: State<UserProfile>) {
    viewModel.openUserEvents(userProfile.value.handle)
}

/**
 * Builds a plain-text invitation with the name and handle and sends it through a titled chooser.
 * The inline share on ProfileScreen sends only the full name.
 */
private fun shareProfile(context: Context, userProfile: State<UserProfile>) {
    val sendIntent = Intent(Intent.ACTION_SEND).apply { putExtra(Intent.EXTRA_TEXT, "Conéctate con ${userProfile.value.fullName} (${userProfile.value.handle}) en Waijep Enterprise B2B Network."); type = "text/plain" }
    context.startActivity(Intent.createChooser(sendIntent, "Compartir perfil Waijep"))
}

private fun dismissNewDirectDialog(showNewDirectDialog: MutableState<Boolean>) { showNewDirectDialog.value = false }

/**
 * Closes the dialog before starting the chat, the reverse of the inline onPick in WaijepApp.
 */
private fun startDirectChatWith(viewModel: WaijepViewModel, showNewDirectDialog: MutableState<Boolean>, user: AppUser) {
    showNewDirectDialog.value = false
    viewModel.startDirectChat(user.handle)
}

private fun dismissNewGroupDialog(showNewGroupDialog: MutableState<Boolean>) { showNewGroupDialog.value = false }

/**
 * Maps the picked users to handles. The inline NewGroupDialog handler passes the dialog's ids as
 * given.
 */
private fun createGroupAndClose(viewModel: WaijepViewModel, showNewGroupDialog: MutableState<Boolean>, name: String, members: List<AppUser>) {
    showNewGroupDialog.value = false
    viewModel.createGroup(name, members.map { it.handle })
}

private fun shareToChat(viewModel: WaijepViewModel, post: FeedPost, chat: ConversationItem) {
    viewModel.sharePost(chat.id, post.id)
}

private fun clearSharingPost(sharingPost: MutableState<FeedPost?>) { sharingPost.value = null }

private fun hideNewChatMenu(showNewChatMenu: MutableState<Boolean>) { showNewChatMenu.value = false }

@Composable
private fun newChatDirectItem(showNewChatMenu: MutableState<Boolean>, showNewDirectDialog: MutableState<Boolean>) {
    // Same effect as the new-chat menu's confirm button, with a different label.
    TextButton(onClick = { showNewChatMenu.value = false; showNewDirectDialog.value = true }) { Text("Nuevo chat") }
}

@Composable
private fun newChatGroupItem(showNewChatMenu: MutableState<Boolean>, showNewGroupDialog: MutableState<Boolean>) {
    // Same effect as the new-chat menu's group button, with a different label.
    TextButton(onClick = { showNewChatMenu.value = false; showNewGroupDialog.value = true }) { Text("Nuevo grupo") }
}

private fun closeUserEventsAction(viewModel: WaijepViewModel) { viewModel.closeUserEvents() }

/**
 * Opens the event by the card's id and makes no call to close the user-events list.
 */
private fun openEventFromUserEvents(viewModel: WaijepViewModel, ev: EventCard) {
    viewModel.openEvent(ev.id)
}

private fun closeEventAction(viewModel: WaijepViewModel) { viewModel.closeEvent() }

/**
 * Both event layers are closed in the view model before the profile is opened by handle.
 */
private fun openProfileFromEvent(viewModel: WaijepViewModel, handle: String) {
    viewModel.closeEvent()
    viewModel.closeUserEvents()
    viewModel.openUserProfile(handle)
}

/**
 * Closes the event detail first, then opens the scanner bound to that event's id.
 */
private fun openQrScannerWithId(viewModel: WaijepViewModel, id: String) {
    viewModel.closeEvent()
    viewModel.openQrScanner(id)
}

private fun openMapLocation(context: Context, lat: Double, lng: Double) {
    // The point is given both as the location and as the q query. For example, lat 40.4 and lng
    // -3.7 give geo:40.4,-3.7?q=40.4,-3.7.
    val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // startActivity throws when no app can handle the intent, and the catch takes any exception.
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        // Fall back to the web map if no app handles geo: URIs
        try {
            // A web map search with the same coordinates as the query. If this also fails to
            // launch, the click does nothing.
            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=$lat,$lng"))
            context.startActivity(fallbackIntent)
        } catch (e2: Exception) {
            // Ignore
        }
    }
}

private fun closeVaultAction(viewModel: WaijepViewModel) { viewModel.closeVault() }

private fun createHighlightAction(viewModel: WaijepViewModel, context: Context, title: String, ids: List<String>, onDone: (Boolean) -> Unit) {
    // The Toast appears only on success, but onDone receives every result, so the caller also
    // learns of failures.
    viewModel.createHighlight(title, ids) { ok ->
        if (ok) {
            Toast.makeText(context, "Historia destacada creada", Toast.LENGTH_SHORT).show()
        }
        onDone(ok)
    }
}
