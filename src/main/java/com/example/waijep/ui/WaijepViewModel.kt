/*
 * Keeps the app's screen state as StateFlows: it owns the flags and selections for tabs, sheets,
 * modals and viewers, and passes the repository's data flows straight through to the UI. Sign-in,
 * registration and password reset post to the API directly. After a successful sign-in the session
 * is saved to AuthPreferenceManager, the repository gets its identity, the repository session
 * starts, the push token is registered, and only then does isLoggedIn become true. Other UI
 * actions either flip a local flow or forward to WaijepRepository. Media uploads go through
 * MediaHelper.prepare, then api.upload, then a repository call with the returned URL.
 */
package com.example.waijep.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.waijep.data.ApiClient
import com.example.waijep.data.AuthPreferenceManager
import com.example.waijep.data.MediaHelper
import com.example.waijep.data.NotificationHelper
import com.example.waijep.data.PushTokens
import com.example.waijep.data.SavedAccount
import com.example.waijep.data.WaijepRepository
import com.example.waijep.data.str
import com.example.waijep.data.userMessage
import com.example.waijep.model.AppNotification
import com.example.waijep.model.AppUser
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.Comment
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.CreateEventDraft
import com.example.waijep.model.CreatorStatus
import com.example.waijep.model.DynamicQrToken
import com.example.waijep.model.EventCard
import com.example.waijep.model.EventCheckinResult
import com.example.waijep.model.EventCheckinToken
import com.example.waijep.model.EventDetail
import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.NavigationTab
import com.example.waijep.model.NotificationScope
import com.example.waijep.model.NotificationTargetType
import com.example.waijep.model.SmsMessage
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.StoryItem
import com.example.waijep.model.UserProfile
import com.example.waijep.model.ViewedProfile
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * App-wide UI state. Auth and navigation are managed here; feature data comes from
 * [WaijepRepository].
 */
class WaijepViewModel(
    application: Application,
    internal val repository: WaijepRepository,
    internal val api: ApiClient
) : AndroidViewModel(application) {

    // Secondary constructor used by the Activity framework (AndroidViewModel instantiates
    // by reflection with a single Application param). Kept public so framework can reach it.
    constructor(application: Application) :
        this(application, ApiClient(AuthPreferenceManager(application.applicationContext), application.cacheDir))

    /**
     * Builds the repository from the same ApiClient it keeps in api, so the view model and the
     * repository send requests through one client.
     */
    private constructor(application: Application, api: ApiClient) :
        this(application, WaijepRepository(api), api)

    /**
     * A separate AuthPreferenceManager instance from the one the public secondary constructor
     * hands to ApiClient; every session read and write in this class goes through this one.
     */
    internal val authPrefs = AuthPreferenceManager(application.applicationContext)
    /**
     * Seeded from the stored session at construction, so a cold start with a saved session begins
     * logged in without any network call.
     */
    internal val _isLoggedIn = MutableStateFlow(authPrefs.isLoggedIn())
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Passed through from the repository unchanged; this class never writes it.
     */
    val isBootstrapping: StateFlow<Boolean> = repository.isBootstrapping

    /**
     * Changed only by updateServerEndpoint, which reads the value back from prefs after storing
     * it.
     */
    private val _serverEndpoint = MutableStateFlow(authPrefs.getServerEndpoint())
    val serverEndpoint: StateFlow<String?> = _serverEndpoint.asStateFlow()

    /**
     * Repository error messages for the UI; the catch blocks below that call
     * repository.reportError feed into the repository rather than into this class.
     */
    val errors: SharedFlow<String> = repository.errors

    /**
     * Shared by publish, uploadAvatar and sendImageMessage to turn a picked Uri into upload parts,
     * and by publish to read the current location.
     */
    private val mediaHelper = MediaHelper(application.applicationContext)
    /**
     * Used only by the system-notification callback set in the init block below.
     */
    private val notificationHelper = NotificationHelper(application.applicationContext)

    /**
     * The callback is registered before the saved session is started below, so notifications
     * raised while that session starts already reach the OS.
     */
    init {
        // Surface real-time notifications as OS system notifications.
        repository.setOnSystemNotification { id, title, text, category ->
            notificationHelper.show(id, title, text, category)
        }
        // Restores a saved session in the same order authenticate uses: local identity first, then
        // the repository session, then push registration.
        if (authPrefs.isLoggedIn()) {
            repository.setLocalIdentity(authPrefs.getSavedName(), authPrefs.getSavedHandle())
            repository.startSession(authPrefs.getSavedUserId())
            // Session restored on cold start — ensure this device's push token is registered.
            PushTokens.register(authPrefs, api)
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────────
    private val _currentTab = MutableStateFlow(NavigationTab.FEED)
    /**
     * Starts on FEED. Sign-in, account switch, add-account and logout all reset it to FEED.
     */
    val currentTab: StateFlow<NavigationTab> = _currentTab.asStateFlow()

    /**
     * openConversation, closeConversation and selectTab each keep this in step with
     * repository.setActiveConversation. Logout only clears this local copy.
     */
    private val _activeConversation = MutableStateFlow<ConversationItem?>(null)
    val activeConversation: StateFlow<ConversationItem?> = _activeConversation.asStateFlow()

    /**
     * Opening or closing a conversation, selecting a tab, opening a user profile and logging out
     * all clear this, so the contact sheet never outlives the screen it came from.
     */
    private val _viewingContactProfile = MutableStateFlow<ConversationItem?>(null)
    val viewingContactProfile: StateFlow<ConversationItem?> = _viewingContactProfile.asStateFlow()

    /**
     * Paired with the repository's ticket vault: openTicketModal and closeTicketModal set this
     * flow and open or close the vault together.
     */
    private val _selectedEventForTicket = MutableStateFlow<ConfirmedEvent?>(null)
    val selectedEventForTicket: StateFlow<ConfirmedEvent?> = _selectedEventForTicket.asStateFlow()

    // ── Auth ──────────────────────────────────────────────────────────────────

    /** Sign in or register; [onResult] gets null on success, else an error message. */
    fun authenticate(
        isRegister: Boolean,
        email: String,
        password: String,
        fullName: String,
        handle: String,
        onResult: (String?) -> Unit
    ) {
        // Runs in viewModelScope, so clearing the ViewModel cancels the request. onResult is
        // called from inside that coroutine with null or an error text.
        viewModelScope.launch {
            try {
                // Login sends only email and password. Register adds full_name and handle, and
                // both paths parse the same response fields below.
                val body = JSONObject().put("email", email).put("password", password)
                if (isRegister) body.put("full_name", fullName).put("handle", handle)
                val res = api.post(if (isRegister) "/auth/register" else "/auth/login", body, false)
                val userId = res.str("user_id")
                val name = res.str("full_name")
                val userHandle = res.str("handle")
                // The session is persisted first. If any later step throws, the catch reports an
                // error and isLoggedIn stays false even though the session is already written.
                authPrefs.saveSession(email, name, userHandle, res.str("token"), userId, res.str("avatar_url"))
                repository.setLocalIdentity(name, userHandle)
                repository.startSession(userId)
                PushTokens.register(authPrefs, api)
                // Flipped only after every step above has returned, so the UI leaves the auth
                // screen only on full success.
                _isLoggedIn.value = true
                _currentTab.value = NavigationTab.FEED
                onResult(null)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops normally instead of
                // being shown to the user as a failed sign-in.
                throw e
            } catch (e: Exception) {
                // Any other failure, network or parsing, reaches the caller as a readable message
                // through userMessage.
                onResult(e.userMessage())
            }
        }
    }

    /**
     * Step one of the reset flow: request, then confirmPasswordReset, then finishPasswordReset. It
     * returns null on success and an error text otherwise.
     */
    suspend fun requestPasswordReset(email: String): String? {
        return try {
            api.post("/auth/forgot-password", JSONObject().put("email", email), false)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.userMessage()
        }
    }

    /**
     * Confirms the emailed code and returns (resetToken, error). On success the error is null;
     * on failure the token is null and the error message is surfaced.
     */
    suspend fun confirmPasswordReset(email: String, code: String): Pair<String?, String?> {
        // The caller gets exactly one non-null half. A good code gives (token, null) and a bad one
        // gives (null, message).
        return try {
            val res = api.post(
                "/auth/forgot-password/confirm",
                JSONObject().put("email", email).put("code", code),
                false
            )
            // If the response has no reset_token, the token half is whatever str returns for a
            // missing key, while the error half is still null.
            res.str("reset_token") to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null to e.userMessage()
        }
    }

    /**
     * Needs the resetToken returned by confirmPasswordReset; email and token are sent back
     * together with the new password.
     */
    suspend fun finishPasswordReset(email: String, resetToken: String, newPassword: String): String? {
        return try {
            api.post(
                "/auth/forgot-password/reset",
                JSONObject().put("email", email).put("reset_token", resetToken).put("new_password", newPassword),
                false
            )
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.userMessage()
        }
    }

    /** Saved accounts for the account switcher. */
    fun savedAccounts() = authPrefs.getSavedAccounts()

    /** Switch to another saved account — restores its session without re-entering credentials. */
    fun switchAccount(account: SavedAccount) {
        // Choosing the account already in use does nothing, so that session is not stopped and
        // restarted.
        if (account.userId == authPrefs.getSavedUserId()) return
        // The old session is stopped before its prefs are overwritten, so the repository never
        // runs with one user's session under another's identity.
        repository.stopSession()
        // The saved token and avatar are reused as they are, without contacting the auth
        // endpoints.
        authPrefs.saveSession(
            account.email, account.fullName, account.handle, account.token,
            account.userId, account.avatarUrl
        )
        repository.setLocalIdentity(account.fullName, account.handle)
        repository.startSession(account.userId)
        PushTokens.register(authPrefs, api)
        // Set true even if the UI was already logged in, so collectors on the login screen,
        // reached through addAccount, move on.
        _isLoggedIn.value = true
        _currentTab.value = NavigationTab.FEED
    }

    /** Forget a saved account. No-op if it is the current account. */
    fun removeSavedAccount(userId: String) {
        // The current account can't be forgotten here; logout is the path that removes it.
        if (userId == authPrefs.getSavedUserId()) return
        authPrefs.removeSavedAccount(userId)
    }

    /** Go to the login screen to add another account, keeping other saved accounts. */
    fun addAccount() {
        // Unlike logout, this keeps the current account in the saved list and leaves the open
        // conversation and sheets untouched, clearing only the live session.
        repository.stopSession()
        authPrefs.clearSession()
        _isLoggedIn.value = false
        _currentTab.value = NavigationTab.FEED
    }

    /**
     * Signs out fully: forgets the account, clears the session, stops the repository and resets
     * every navigation selection.
     */
    fun logout() {
        // Both tokens are read before clearSession runs, so the unregister call below uses the
        // values held by the session being left.
        val token = authPrefs.getSavedToken()
        val pushToken = authPrefs.getPushToken()
        // Leaving the account removes it from saved accounts so it can't be auto-signed.
        authPrefs.removeSavedAccount(authPrefs.getSavedUserId())
        authPrefs.clearSession()
        // The repository session stops after the prefs are cleared but before the UI flags flip.
        repository.stopSession()
        _isLoggedIn.value = false
        _currentTab.value = NavigationTab.FEED
        // Also clears the open chat, contact sheet and ticket, which addAccount does not.
        _activeConversation.value = null
        _viewingContactProfile.value = null
        _selectedEventForTicket.value = null
        // Best-effort: drop this device's push row before the token goes away.
        if (token.isNotBlank()) {
            viewModelScope.launch { runCatching { api.post("/auth/push/unregister", JSONObject().put("token", pushToken)) } }
        }
    }

    fun updateServerEndpoint(endpoint: String) {
        authPrefs.setServerEndpoint(endpoint)
        // Exposes what prefs return after saving, not the raw argument.
        _serverEndpoint.value = authPrefs.getServerEndpoint()
    }

    // ── Tab navigation ────────────────────────────────────────────────────────

    fun selectTab(tab: NavigationTab) {
        // Any tab change closes the open chat and contact sheet and tells the repository no
        // conversation is active.
        _currentTab.value = tab
        _activeConversation.value = null
        _viewingContactProfile.value = null
        repository.setActiveConversation(null)
        // FEED and PROFILE refresh social data, and WIPS refreshes WIPs. Other tabs switch without
        // any reload.
        if (tab == NavigationTab.FEED || tab == NavigationTab.PROFILE) repository.refreshSocial()
        if (tab == NavigationTab.WIPS) repository.refreshWips()
    }

    /**
     * Opening a chat closes any contact sheet and marks this conversation active in the
     * repository.
     */
    fun openConversation(conversation: ConversationItem) {
        _activeConversation.value = conversation
        _viewingContactProfile.value = null
        repository.setActiveConversation(conversation.id)
    }

    fun closeConversation() {
        _activeConversation.value = null
        _viewingContactProfile.value = null
        repository.setActiveConversation(null)
    }

    /** The chat header's contact sheet, for a direct chat as for a group. */
    fun openContactProfile(conversation: ConversationItem) {
        _viewingContactProfile.value = conversation
    }

    /**
     * For a direct chat the other user's full profile opens by handle, which can switch to the
     * own-profile tab. A group shows the contact sheet instead.
     */
    fun openContactProfileFromChat(conversation: ConversationItem) {
        if (!conversation.isGroup) openUserProfile(conversation.handle) else _viewingContactProfile.value = conversation
    }

    fun closeContactProfile() {
        _viewingContactProfile.value = null
    }

    /**
     * The modal and the repository's ticket vault open together; closeTicketModal undoes both.
     */
    fun openTicketModal(event: ConfirmedEvent) {
        _selectedEventForTicket.value = event
        repository.openTicketVault(event)
    }

    fun closeTicketModal() {
        _selectedEventForTicket.value = null
        repository.closeTicketVault()
    }

    /**
     * Passed straight to the repository.
     */
    fun forceRefreshToken() = repository.forceRefreshToken()

    // ── Feed ──────────────────────────────────────────────────────────────────

    val feedStream: StateFlow<List<FeedStreamItem>> = repository.feedStream

    fun toggleLike(postId: String) = repository.toggleLike(postId)

    fun toggleBookmark(postId: String) = repository.toggleBookmark(postId)

    // ── Comments ──────────────────────────────────────────────────────────────

    private val _activeCommentsPost = MutableStateFlow<FeedPost?>(null)
    /**
     * Non-null while the comments sheet is open. addComment posts to this post and does nothing
     * when it is null.
     */
    val activeCommentsPost: StateFlow<FeedPost?> = _activeCommentsPost.asStateFlow()
    val postComments: StateFlow<Map<String, List<Comment>>> = repository.postComments

    /**
     * Each open reloads the post's comments. Closing keeps postComments as it is.
     */
    fun openComments(post: FeedPost) {
        _activeCommentsPost.value = post
        repository.loadComments(post.id)
    }

    fun closeComments() {
        _activeCommentsPost.value = null
    }

    fun addComment(text: String) {
        // Does nothing when no comments sheet is open.
        val post = _activeCommentsPost.value ?: return
        // The author name and avatar come from the current profile snapshot, not from the server.
        val profile = repository.userProfile.value
        repository.addComment(post.id, text, profile.fullName, profile.avatarUrl)
    }

    // ── Notifications ─────────────────────────────────────────────────────────

    private val _isNotificationsOpen = MutableStateFlow(false)
    val isNotificationsOpen: StateFlow<Boolean> = _isNotificationsOpen.asStateFlow()
    val notifications: StateFlow<List<AppNotification>> = repository.notifications

    /**
     * The panel flag is local only; handleNotificationClick closes it before routing.
     */
    fun openNotifications() { _isNotificationsOpen.value = true }
    fun closeNotifications() { _isNotificationsOpen.value = false }
    fun markNotificationAsRead(id: String) = repository.markNotificationAsRead(id)
    fun markAllNotificationsAsRead() = repository.markAllNotificationsAsRead()
    fun clearAllNotifications() = repository.clearAllNotifications()

    /**
     * Every click marks the notification read and closes the panel before routing, including
     * SECURITY_SYSTEM, which routes nowhere.
     */
    fun handleNotificationClick(notification: AppNotification) {
        markNotificationAsRead(notification.id)
        closeNotifications()
        when (notification.targetType) {
            // Prefers targetId and falls back to eventId. With neither, no event opens.
            NotificationTargetType.EVENT ->
                (notification.targetId ?: notification.eventId)?.let { openEvent(it) }
            // Opens the profile tab and the referenced board item (or the first one) in the media viewer.
            NotificationTargetType.STORY_PROFILE -> {
                // Going through selectTab also closes any chat and starts a social refresh. The
                // board item is then read from the profile value already held.
                selectTab(NavigationTab.PROFILE)
                // If targetId matches no board item, the first item opens instead. With an empty
                // board the profile tab shows and no viewer opens.
                val item = repository.userProfile.value.boardItems.firstOrNull { it.id == notification.targetId }
                    ?: repository.userProfile.value.boardItems.firstOrNull()
                item?.let { openMediaViewer(it) }
            }
            NotificationTargetType.PROFILE -> selectTab(NavigationTab.PROFILE)
            // Posts and stories share one resolver, which picks the story viewer, the media viewer
            // or the feed.
            NotificationTargetType.POST, NotificationTargetType.STORY ->
                openPostFromNotification(notification.targetId)
            NotificationTargetType.SECURITY_SYSTEM -> Unit
        }
    }

    /**
     * A push notification was tapped (data payload). Route directly to the relevant
     * screen/conversation/post. Ignored when logged out.
     */
    fun handlePush(type: String, conversationId: String?, targetType: String?, targetId: String?) {
        // Checks the stored session, not the isLoggedIn flow, so a push tapped before the UI is
        // ready still routes once a session exists.
        if (!authPrefs.isLoggedIn()) return
        when (type) {
            "message" -> if (!conversationId.isNullOrBlank()) {
                // Wait briefly for the conversation list to load, then open that chat.
                viewModelScope.launch {
                    // Polls up to 20 times, 500 ms apart, about 10 s in all. Each try searches
                    // directs and then groups. If the chat never appears, nothing opens and no
                    // error is raised.
                    repeat(20) {
                        val convo = (repository.directs.value + repository.groups.value)
                            .find { it.id == conversationId }
                        if (convo != null) {
                            _currentTab.value = NavigationTab.DIRECTS
                            openConversation(convo)
                            return@launch
                        }
                        delay(500)
                    }
                }
            }
            "notification" -> if (!targetType.isNullOrBlank()) {
                // valueOf needs the exact enum name. Any other string makes handlePush return
                // without doing anything.
                val parsed = try {
                    NotificationTargetType.valueOf(targetType)
                } catch (e: IllegalArgumentException) {
                    return
                }
                handleNotificationClick(
                    AppNotification(
                        id = "", title = "", message = "", timestamp = "", isRead = true,
                        scope = NotificationScope.SYSTEM,
                        targetType = parsed,
                        targetId = targetId?.takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }

    /**
     * A null or blank id falls back to the FEED tab. Otherwise the post is resolved off the main
     * call.
     */
    private fun openPostFromNotification(id: String?) {
        if (id.isNullOrBlank()) {
            selectTab(NavigationTab.FEED)
            return
        }
        viewModelScope.launch {
            // An unresolved id opens nothing and shows no error.
            val resolved = repository.loadPostToOpen(id) ?: return@launch
            // A resolved story and a resolved item are each opened if present, so both viewers can
            // open from one id.
            resolved.story?.let { openStories(it) }
            resolved.item?.let { openMediaViewer(it) }
        }
    }

    // ── Events ────────────────────────────────────────────────────────────────
    val confirmedEvents: StateFlow<List<ConfirmedEvent>> = repository.confirmedEvents

    private val _isCreateEventOpen = MutableStateFlow(false)
    val isCreateEventOpen: StateFlow<Boolean> = _isCreateEventOpen.asStateFlow()
    fun openCreateEventModal() { _isCreateEventOpen.value = true }
    fun closeCreateEventModal() { _isCreateEventOpen.value = false }
    /**
     * The modal closes right after the draft is handed to the repository; this method does not
     * wait for or report the outcome.
     */
    fun submitCreateEvent(draft: CreateEventDraft) {
        repository.createEvent(draft)
        _isCreateEventOpen.value = false
    }

    private val _isQrScannerOpen = MutableStateFlow(false)
    val isQrScannerOpen: StateFlow<Boolean> = _isQrScannerOpen.asStateFlow()

    // The event currently being scanned for check-in (null = generic Profile-tab scanner).
    private val _scanningForEventId = MutableStateFlow<String?>(null)
    /**
     * Read by the scanner screen to choose between event check-in and the generic scan.
     */
    val scanningForEventId: StateFlow<String?> = _scanningForEventId.asStateFlow()

    /** Open the scanner. [forEventId] non-null scans an attendee for that event's check-in. */
    fun openQrScanner(forEventId: String? = null) {
        // The default null opens the generic scanner. Each open overwrites any earlier event id.
        _scanningForEventId.value = forEventId
        _isQrScannerOpen.value = true
    }

    /**
     * Clears the event id as well, so a later generic open can't inherit a check-in target.
     */
    fun closeQrScanner() {
        _isQrScannerOpen.value = false
        _scanningForEventId.value = null
    }

    // ── Profile ───────────────────────────────────────────────────────────────
    private val _isProfileEditorOpen = MutableStateFlow(false)
    val isProfileEditorOpen: StateFlow<Boolean> = _isProfileEditorOpen.asStateFlow()
    fun openProfileEditor() { _isProfileEditorOpen.value = true }
    fun closeProfileEditor() { _isProfileEditorOpen.value = false }
    /**
     * Hands the edit to the repository, then copies the repository's resulting profile into the
     * saved session.
     */
    fun updateProfile(fullName: String, handle: String, bio: String, avatarUrl: String) {
        repository.updateProfile(fullName, handle, bio, avatarUrl)
        val p = repository.userProfile.value
        // Name, handle and avatar come from repository.userProfile after the update, not from the
        // arguments. Email and token are re-saved unchanged.
        authPrefs.saveSession(authPrefs.getSavedEmail(), p.fullName, p.handle, authPrefs.getSavedToken(), avatarUrl = p.avatarUrl)
        _isProfileEditorOpen.value = false
    }

    // ── Composer (post / story) ───────────────────────────────────────────────
    private val _composerMode = MutableStateFlow<String?>(null)
    val composerMode: StateFlow<String?> = _composerMode.asStateFlow()
    /**
     * The mode string is passed to createPost as its kind when publishing.
     */
    fun openComposer(mode: String) { _composerMode.value = mode }
    fun closeComposer() { _composerMode.value = null }

    /** Prepare + upload a picked file, then create the post/story. */
    fun publish(uri: Uri, mode: String, caption: String, withLocation: Boolean, onResult: (String?) -> Unit) {
        // Runs prepare, upload and createPost in order. The composer closes only when all three
        // succeed.
        viewModelScope.launch {
            try {
                val prepared = mediaHelper.prepare(uri)
                // The thumbnail part is optional; listOfNotNull drops it when prepare produced
                // none.
                val parts = listOfNotNull(prepared.main, prepared.thumb)
                val resp = api.upload("/media", parts)
                // Location is read only when the user asked for it; otherwise geo is null.
                val location = if (withLocation) mediaHelper.currentLocation() else null
                repository.createPost(
                    kind = mode,
                    mediaUrl = resp.str("url"),
                    thumbUrl = resp.str("thumb_url"),
                    isVideo = resp.optBoolean("is_video"),
                    durationSec = prepared.durationSec,
                    caption = caption.trim(),
                    geo = location
                )
                _composerMode.value = null
                onResult(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onResult(e.userMessage())
            }
        }
    }

    /** Upload a picked avatar image and set it as the profile photo. */
    fun uploadAvatar(uri: Uri, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // The avatar gets its own preparation path and is uploaded as a single part.
                val part = mediaHelper.prepareAvatar(uri)
                val resp = api.upload("/media", listOf(part))
                // Only the returned URL is stored. The repository decides how the profile picks it
                // up.
                repository.setAvatarUrl(resp.str("url"))
                onResult(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onResult(e.userMessage())
            }
        }
    }

    // ── Stories & highlights ──────────────────────────────────────────────────
    val stories: StateFlow<List<StoryGroup>> = repository.stories
    /**
     * Non-null while the story viewer is open; openHighlight also fills it with a built group.
     */
    private val _viewingStories = MutableStateFlow<StoryGroup?>(null)
    val viewingStories: StateFlow<StoryGroup?> = _viewingStories.asStateFlow()
    fun openStories(group: StoryGroup) { _viewingStories.value = group }
    fun closeStories() { _viewingStories.value = null }
    fun markStoryViewed(storyId: String) = repository.markStoryViewed(storyId)
    fun setStoryLiked(storyId: String, like: Boolean) = repository.setStoryLiked(storyId, like)
    /** Reply to the story being viewed with a direct message to its author. */
    fun replyStory(text: String) {
        // Replies only to other people's stories. For one's own group, or with no viewer open,
        // nothing is sent.
        val group = _viewingStories.value?.takeIf { !it.isMine } ?: return
        viewModelScope.launch {
            // If no direct chat can be opened for the author, the reply is dropped silently.
            repository.openDirectChat(group.authorHandle)?.let { repository.sendMessage(it.id, text, it.name, null) }
        }
    }
    fun deletePost(postId: String) = repository.deletePost(postId)
    fun deleteStory(storyId: String) = repository.deleteStory(storyId)

    val highlights: StateFlow<List<Highlight>> = repository.highlights
    private val _isVaultOpen = MutableStateFlow(false)
    val isVaultOpen: StateFlow<Boolean> = _isVaultOpen.asStateFlow()
    /**
     * Opens the picker sheet; its contents come from loadVault.
     */
    fun openVault() { _isVaultOpen.value = true }
    fun closeVault() { _isVaultOpen.value = false }
    /** Archived stories for the highlight vault. */
    suspend fun loadVault(): List<StoryItem> = repository.loadVault()
    /**
     * The vault closes only on success, but onDone always gets the outcome.
     */
    fun createHighlight(title: String, storyIds: List<String>, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = repository.createHighlight(title, storyIds)
            if (ok) _isVaultOpen.value = false
            onDone(ok)
        }
    }
    fun deleteHighlight(id: String) = repository.deleteHighlight(id)

    /** Open a highlight collection in the story viewer as a synthetic story group. */
    fun openHighlight(highlight: Highlight, avatarUrl: String) {
        // An empty highlight opens nothing.
        val first = highlight.items.firstOrNull() ?: return
        // The title stands in as the author name. Author id, handle and ownership are copied from
        // the first item, and the avatar comes from the caller.
        _viewingStories.value = StoryGroup(
            authorId = first.authorId,
            authorName = highlight.title,
            authorHandle = first.authorHandle,
            authorAvatarUrl = avatarUrl,
            isMine = first.isMine,
            items = highlight.items
        )
    }

    // ── View a user's profile (own / follow) ──────────────────────────────────
    val viewedProfile: StateFlow<ViewedProfile?> = repository.viewedProfile
    fun openUserProfile(handle: String) {
        // Compares handles ignoring one leading "@", so "@abc" and "abc" match. Opening your own
        // handle switches to the PROFILE tab instead.
        if (handle.removePrefix("@") == repository.userProfile.value.handle.removePrefix("@")) {
            selectTab(NavigationTab.PROFILE)
            return
        }
        // Closes any contact sheet so the loaded profile is shown on top.
        _viewingContactProfile.value = null
        repository.openUserProfile(handle)
    }
    fun closeUserProfile() { repository.closeUserProfile() }
    fun toggleFollowViewed() = repository.toggleFollowViewed()

    // ── Followers / following lists ───────────────────────────────────────────
    private val _followList = MutableStateFlow<Pair<String, Boolean>?>(null)   // (handle, isFollowers)
    val followList: StateFlow<Pair<String, Boolean>?> = _followList.asStateFlow()

    fun openFollowList(handle: String, followers: Boolean) { _followList.value = handle to followers }
    fun closeFollowList() { _followList.value = null }
    /** Followers/following of [handle]; Pair(users, error). */
    suspend fun loadFollowList(handle: String, followers: Boolean): Pair<List<AppUser>, String?> =
        repository.loadFollowList(handle, followers)

    // ── Settings sheet ────────────────────────────────────────────────────────
    private val _isSettingsOpen = MutableStateFlow(false)
    val isSettingsOpen: StateFlow<Boolean> = _isSettingsOpen.asStateFlow()
    fun openSettings() { _isSettingsOpen.value = true }
    fun closeSettings() { _isSettingsOpen.value = false }
    suspend fun updateSettings(
        isPrivate: Boolean? = null,
        isCreator: Boolean? = null
    ) = repository.updateSettings(isPrivate, isCreator)
    suspend fun loadCreatorStatus(): CreatorStatus? = repository.loadCreatorStatus()
    suspend fun changePassword(current: String, newPassword: String) =
        repository.changePassword(current, newPassword)
    suspend fun setOnlineVisibility(show: Boolean) = repository.setOnlineVisibility(show)
    suspend fun loadMyLikes() = repository.loadMyLikes()
    suspend fun loadMyBookmarks() = repository.loadMyBookmarks()

    /** Self email verification. */
    suspend fun sendVerifyEmailCode() = repository.sendVerifyEmailCode()

    suspend fun confirmVerifyEmailCode(code: String) = repository.confirmVerifyEmailCode(code)

    /** Follow requests awaiting my approval. */
    suspend fun loadFollowRequests() = repository.loadFollowRequests()

    /** Approve/decline a follow request. */
    suspend fun respondFollowRequest(handle: String, accept: Boolean) =
        repository.respondFollowRequest(handle, accept)

    // ── Event detail / RSVP ───────────────────────────────────────────────────
    private val _viewingEventId = MutableStateFlow<String?>(null)
    val viewingEventId: StateFlow<String?> = _viewingEventId.asStateFlow()
    /**
     * Holds only the id; the screen loads details through loadEventDetail.
     */
    fun openEvent(id: String) { _viewingEventId.value = id }
    fun closeEvent() { _viewingEventId.value = null }
    /** Share the event's title, date and place through the system share sheet (a new task, from the app context). */
    fun shareEvent(id: String) {
        viewModelScope.launch {
            // If the event detail can't be loaded, no share sheet appears.
            val e = repository.loadEventDetail(id)?.card ?: return@launch
            // Builds one line such as "Title · 12 May, 20:00 · Venue, City" from the card fields.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "${e.title} · ${e.dateDay} ${e.dateMonth}, ${e.time} · ${e.venue}, ${e.city}")
            // Started from the application context rather than an Activity, which Android allows
            // only with FLAG_ACTIVITY_NEW_TASK.
            getApplication<Application>().startActivity(Intent.createChooser(send, "Compartir evento").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    suspend fun loadEventDetail(id: String): EventDetail? = repository.loadEventDetail(id)
    suspend fun setRsvp(id: String, going: Boolean) = repository.setRsvp(id, going)
    /**
     * Null coordinates are passed through unchanged.
     */
    suspend fun loadEventsNear(lat: Double?, lng: Double?) {
        repository.loadEvents(lat, lng)
    }
    // Organizer management.
    suspend fun editEvent(id: String, draft: CreateEventDraft) = repository.editEvent(id, draft)
    suspend fun deleteEvent(id: String) = repository.deleteEvent(id)
    // Event QR check-in.
    suspend fun getEventCheckinToken(id: String): EventCheckinToken? = repository.getEventCheckinToken(id)
    /**
     * The result pair follows the same (value, error) pattern as loadFollowList.
     */
    suspend fun verifyEventCheckin(eventId: String, token: String): Pair<EventCheckinResult?, String?> =
        repository.verifyEventCheckin(eventId, token)

    // ── A user's events ───────────────────────────────────────────────────────
    private val _userEventsFor = MutableStateFlow<String?>(null)
    /**
     * Holds the handle whose events list is open, or null when none is.
     */
    val userEventsFor: StateFlow<String?> = _userEventsFor.asStateFlow()
    fun openUserEvents(handle: String) { _userEventsFor.value = handle }
    fun closeUserEvents() { _userEventsFor.value = null }
    suspend fun loadUserEvents(handle: String): Pair<List<EventCard>, String?> = repository.loadUserEvents(handle)

    // ── Friends & group management ────────────────────────────────────────────
    suspend fun loadFriends() = repository.loadFriends()
    suspend fun loadGroupMembers(conversationId: String) = repository.loadGroupMembers(conversationId)
    /**
     * onDone receives the repository's success flag from the coroutine.
     */
    fun addGroupMembers(conversationId: String, handles: List<String>, onDone: (Boolean) -> Unit) {
        viewModelScope.launch { onDone(repository.addGroupMembers(conversationId, handles)) }
    }
    fun removeMemberFromGroup(conversationId: String, member: AppUser, onDone: (Boolean) -> Unit) {
        // Removal is by the member's handle, not by an id.
        viewModelScope.launch { onDone(repository.removeGroupMember(conversationId, member.handle)) }
    }

    /** The signed-in user's id, or null when there is none. */
    fun getCurrentUserId(): String? = authPrefs.getSavedUserId().ifBlank { null }

    /** Block the other user of a direct chat and leave the chat. */
    fun blockContact(conversation: ConversationItem) {
        // Blocks by the conversation's handle, then closes the chat and clears the active
        // conversation in the repository.
        repository.blockUser(conversation.handle)
        closeConversation()
    }

    /**
     * Reports by conversation id, not by handle.
     */
    fun reportConversation(conversation: ConversationItem) = repository.reportConversation(conversation.id)

    // ── Permission prompt flow ────────────────────────────────────────────────
    private val _needsPermissionPrompt = MutableStateFlow(!authPrefs.isPermissionPromptDone())
    /**
     * Seeded from prefs, so once the prompt is done it stays hidden across launches.
     */
    val needsPermissionPrompt: StateFlow<Boolean> = _needsPermissionPrompt.asStateFlow()
    fun permissionPromptFinished() {
        // Persisted before the flow flips, so a restart right after doesn't show the prompt again.
        authPrefs.setPermissionPromptDone()
        _needsPermissionPrompt.value = false
    }

    // ── Media viewer ──────────────────────────────────────────────────────────
    private val _activeMediaViewer = MutableStateFlow<GridMediaItem?>(null)
    val activeMediaViewer: StateFlow<GridMediaItem?> = _activeMediaViewer.asStateFlow()

    val boardComments: StateFlow<Map<String, List<Comment>>> = repository.boardComments

    /**
     * Board items load comments through the same call as feed posts, keyed by item id.
     */
    fun openMediaViewer(item: GridMediaItem) {
        _activeMediaViewer.value = item
        repository.loadComments(item.id)
    }

    /**
     * Closing keeps the loaded comments.
     */
    fun closeMediaViewer() {
        _activeMediaViewer.value = null
    }

    fun toggleBoardItemLike(itemId: String) {
        repository.toggleBoardItemLike(itemId)
        // Re-read the freshly-derived item so the open viewer's counters update instantly.
        if (_activeMediaViewer.value?.id == itemId) {
            repository.userProfile.value.boardItems.firstOrNull { it.id == itemId }
                ?.let { _activeMediaViewer.value = it }
        }
    }

    /**
     * Same re-read pattern as toggleBoardItemLike, applied after adding a comment.
     */
    fun addBoardComment(itemId: String, text: String) {
        repository.addBoardComment(itemId, text)
        // Re-read so the history sheet + viewer comment badge update instantly.
        if (_activeMediaViewer.value?.id == itemId) {
            repository.userProfile.value.boardItems.firstOrNull { it.id == itemId }
                ?.let { _activeMediaViewer.value = it }
        }
    }

    /** Edit one of my comments on the item open in the viewer, then reload its comments. */
    fun editBoardComment(commentId: String, text: String) {
        // The item id is captured before launching, so closing the viewer mid-request doesn't
        // change which item is edited or reloaded.
        val itemId = _activeMediaViewer.value?.id ?: return
        viewModelScope.launch {
            try {
                // The text is trimmed before sending, and comments reload only after the patch
                // succeeds.
                api.patch("/posts/$itemId/comments/$commentId", JSONObject().put("body", text.trim()))
                repository.loadComments(itemId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures go to the repository's error stream instead of a callback.
                repository.reportError(e)
            }
        }
    }

    // ── QR check-in / out ─────────────────────────────────────────────────────
    val activeQrToken: StateFlow<DynamicQrToken?> = repository.activeQrToken

    // ── Connectivity indicators ───────────────────────────────────────────────
    val isWsConnected: StateFlow<Boolean> = repository.isWsConnected

    // ── Chat ──────────────────────────────────────────────────────────────────
    val groups: StateFlow<List<ConversationItem>> = repository.groups
    val directs: StateFlow<List<ConversationItem>> = repository.directs
    /**
     * Messages are keyed by conversation id.
     */
    val activeChatMessages: StateFlow<Map<String, List<ChatMessage>>> = repository.activeChatMessages

    /**
     * replyTo defaults to null, which sends a plain message.
     */
    fun sendMessage(conversationId: String, text: String, conversationName: String, replyTo: ChatMessage? = null) {
        repository.sendMessage(conversationId, text, conversationName, replyTo)
    }

    /** Share a post into a chat. */
    fun sharePost(conversationId: String, postId: String) =
        repository.sendSharedPost(conversationId, postId)

    /** Open a post by its id. */
    fun openPost(id: String) = openPostFromNotification(id)

    /** Parse a link and act on it — a shared post (`/p/<digits>`) opens in-app. */
    fun handleLink(path: String?) {
        // For "/p/123" this gives "123". "/p/", "/p/12a" and "/x/1" are rejected, the last because
        // removePrefix leaves it unchanged and the startsWith check fails.
        val postId = path?.removePrefix("/p/")
            ?.takeIf { path.startsWith("/p/") && it.all(Char::isDigit) && it.isNotEmpty() }
        // Links are ignored while no session is stored.
        if (postId != null && authPrefs.isLoggedIn()) openPost(postId)
    }

    fun deleteMessage(conversationId: String, message: ChatMessage) = repository.deleteMessage(conversationId, message)
    fun sendSticker(conversationId: String, emoji: String) = repository.sendSticker(conversationId, emoji)
    fun sendVoice(conversationId: String, file: File, durationMs: Long) = repository.sendVoice(conversationId, file, durationMs)

    /** Upload a picked image, then send it to the chat. */
    fun sendImageMessage(conversation: ConversationItem, uri: Uri) {
        viewModelScope.launch {
            try {
                // Only the main prepared part is uploaded; any thumbnail from prepare is not sent
                // for chat images.
                repository.sendImage(conversation.id, api.upload("/media", listOf(mediaHelper.prepare(uri).main)).str("url"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Both the upload and the send report errors through the repository.
                repository.reportError(e)
            }
        }
    }

    fun toggleMessageReaction(conversation: ConversationItem, message: ChatMessage) =
        repository.toggleReaction(conversation.id, message)

    // ── SMS ───────────────────────────────────────────────────────────────────
    val sentSmsList: StateFlow<List<SmsMessage>> = repository.sentSmsList
    /**
     * Holds the current text of the phone field.
     */
    private val _phoneNumberInput = MutableStateFlow("")
    val phoneNumberInput: StateFlow<String> = _phoneNumberInput.asStateFlow()
    /**
     * The SMS sheet's visibility is purely local; openDirectChatWithPhone is the only place that
     * sets it true.
     */
    private val _isSmsDispatcherOpen = MutableStateFlow(false)
    val isSmsDispatcherOpen: StateFlow<Boolean> = _isSmsDispatcherOpen.asStateFlow()
    fun setPhoneNumberInput(phone: String) { _phoneNumberInput.value = phone }
    /** A phone number has no account to chat with, so it opens the SMS sheet for that number. */
    fun openDirectChatWithPhone() { _isSmsDispatcherOpen.value = true }
    fun closeSmsDispatcher() { _isSmsDispatcherOpen.value = false }
    /**
     * Hands phone, name and text to repository.recordSentSms.
     */
    fun sendSms(phone: String, name: String, text: String) = repository.recordSentSms(phone, name, text)
    val isChatConnected: StateFlow<Boolean> = repository.isChatConnected

    suspend fun searchUsers(query: String) = repository.searchUsers(query)

    /**
     * If the repository can't open the chat, the user stays where they are.
     */
    fun startDirectChat(handle: String) {
        viewModelScope.launch {
            repository.openDirectChat(handle)?.let {
                _currentTab.value = NavigationTab.DIRECTS
                openConversation(it)
            }
        }
    }

    /**
     * Switches to DIRECTS and opens the new group only when creation returns a conversation.
     */
    fun createGroup(name: String, memberHandles: List<String>) {
        viewModelScope.launch {
            repository.createGroup(name, memberHandles)?.let {
                _currentTab.value = NavigationTab.DIRECTS
                openConversation(it)
            }
        }
    }

    /**
     * Toggle following the other user of a direct conversation, using the latest known
     * follow state from the directs list.
     */
    fun toggleFollow(conversation: ConversationItem) {
        // Groups have no single user to follow, so this does nothing for them.
        if (conversation.isGroup) return
        // Prefers the directs entry over the passed copy, which may be stale, so two quick taps
        // flip the state rather than repeat it.
        val current = repository.directs.value.find { it.id == conversation.id } ?: conversation
        repository.setFollowing(current.handle, !current.isFollowing)
    }

    // ── WIP ───────────────────────────────────────────────────────────────────
    val wips: StateFlow<List<FeedPost>> = repository.wips

    // ── Follow ────────────────────────────────────────────────────────────────
    /** Follow (or, with [follow] = false, unfollow) a post's author. */
    fun followAuthor(handle: String, follow: Boolean) = repository.followUser(handle, follow)

    // ── Intents from the tab screens ──────────────────────────────────────────
    fun submitEvent(intent: AppIntent) {
        // Maps tab-screen intents onto the open methods. Both event-creation intents open the same
        // modal, and RsvpEvent always sets going to true.
        when (intent) {
            is AppIntent.OpenSpotlightEvent -> selectTab(NavigationTab.EVENTS)
            is AppIntent.OpenStory -> openStories(intent.group)
            is AppIntent.RsvpEvent -> viewModelScope.launch { setRsvp(intent.event.id, true) }
            AppIntent.StartPublicEventCreation, AppIntent.StartPrivateEventCreation -> openCreateEventModal()
            is AppIntent.ShowComments -> openComments(intent.post)
            AppIntent.StartProfileEdit -> openProfileEditor()
            AppIntent.OpenHighlightPicker -> openVault()
            is AppIntent.OpenHighlight -> openHighlight(intent.highlight, intent.profile.avatarUrl)
            is AppIntent.OpenGridMedia -> openMediaViewer(intent.item)
            is AppIntent.ShowSettingsSheet -> openSettings()
        }
    }

    /**
     * Declared after every field that logout touches, so those are initialized before any expiry
     * can trigger it.
     */
    init {
        // An expired session signs the user out.
        viewModelScope.launch {
            // Collects for the ViewModel's lifetime. Each expiry signal runs a full logout,
            // including push unregistration.
            repository.sessionExpired.collect { logout() }
        }
    }

    /**
     * Declared last. The methods above read it only when called, after construction has finished.
     */
    val userProfile: StateFlow<UserProfile> = repository.userProfile
}
