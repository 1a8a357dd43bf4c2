/*
 * Holds the signed-in user's app state (feed, stories, highlights, profile, chats, receipts,
 * events, notifications, SMS log and the ticket QR) in MutableStateFlows that the UI reads through
 * read-only views. Most user actions first change the local flow so the UI updates at once, then
 * launch the HTTP call through launchSafe; many of them catch a failure, restore the earlier value
 * and rethrow so reportError publishes it. Suspend loaders fetch JSON, convert arrays with
 * mapArray and the to* converters, and replace whole flow values. startSession must run first: it
 * sets myUserId, opens the chat socket and runs refreshAll, whose first step loadProfile replaces
 * myUserId with the server's id. stopSession closes the socket and the vault and resets every
 * per-user flow.
 */
package com.example.waijep.data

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
import com.example.waijep.model.NotificationScope
import com.example.waijep.model.NotificationTargetType
import com.example.waijep.model.ReplyRef
import com.example.waijep.model.SmsMessage
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.StoryItem
import com.example.waijep.model.UserProfile
import com.example.waijep.model.VerificationTier
import com.example.waijep.model.ViewedProfile
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each constant carries its lowercase provider name in value.
 */
enum class OAuthProvider(val value: String) { GOOGLE("google"), FACEBOOK("facebook") }

/**
 * Repositorio central de la app.
 *
 * Single data layer between the UI and the backend. Exposes StateFlows and
 * user-triggered actions; each action is an HTTP call to the API. Messages and
 * presence also arrive live over a WebSocket and are merged into the same StateFlows.
 *
 * Messages are grouped per conversation, so an incoming message only changes the
 * list of that one chat.
 *
 * Exposes state as read-only flows. When api is null, mutations change only local state.
 *
 * SupervisorJob keeps one failing child from cancelling the other launched jobs.
 */
class WaijepRepository(
    private val api: ApiClient? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    /** Errores de red/servidor (401 → sesión caducada con mensaje específico). */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * reportError emits with tryEmit, so a message is dropped rather than suspending the caller
     * when a slow collector leaves all eight buffer slots full; with no collector the message is
     * simply lost, since there is no replay.
     */
    val errors = _errors.asSharedFlow()

    /** Sesión expirada (401). */
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Uses the same tryEmit rule with a single buffer slot, so a burst of 401s can deliver fewer
     * signals than failures.
     */
    val sessionExpired = _sessionExpired.asSharedFlow()

    /** Whether the realtime chat socket is currently connected. */
    private val _isChatConnected = MutableStateFlow(false)
    /**
     * Set only by the socket's onConnectedChanged callback in startSession and forced back to
     * false by stopSession.
     */
    val isChatConnected = _isChatConnected.asStateFlow()

    /** True while the initial load of a signed-in session is running. */
    private val _isBootstrapping = MutableStateFlow(false)
    /**
     * Goes true at the start of startSession and false in the finally block after refreshAll, so
     * it also clears when a step throws; stopSession clears it too.
     */
    val isBootstrapping = _isBootstrapping.asStateFlow()

    /** ID del usuario logueado. */
    internal var myUserId: String = ""

    /**
     * Holds the QR shown while the ticket vault is open; null whenever no vault is open.
     */
    private val _activeQrToken = MutableStateFlow<DynamicQrToken?>(null)
    val activeQrToken = _activeQrToken.asStateFlow()
    /**
     * Reflects the vault loop: true when the vault opens and after each fetched token, false while
     * a token fetch is failing and after close.
     */
    private val _isWsConnected = MutableStateFlow(false)
    val isWsConnected = _isWsConnected.asStateFlow()
    /**
     * Holds at most one rotation loop, because openTicketVault always cancels the previous one
     * before launching.
     */
    private var ticketVaultJob: Job? = null
    /**
     * Event whose token forceRefreshToken reissues; null when no vault is open.
     */
    private var currentActiveEventId: String? = null

    /** Abre el Vault: pide tokens de check-in y cuenta atrás su validez. */
    fun openTicketVault(event: ConfirmedEvent) {
        // Cancels any earlier loop and clears its QR first, so switching events never leaves two
        // loops writing to the same flow.
        closeTicketVault()
        currentActiveEventId = event.id
        _isWsConnected.value = true
        // Runs until closeTicketVault cancels the job or the scope itself is cancelled; every
        // delay is a cancellation point.
        ticketVaultJob = scope.launch {
            while (isActive) {
                // getEventCheckinToken returns null both without a client and on any failure, so
                // the loop keeps retrying every 5 s for as long as the vault stays open.
                val fresh = getEventCheckinToken(event.id)
                if (fresh == null) {
                    // Sin token: reintenta en 5 s.
                    _isWsConnected.value = false
                    delay(5_000)
                    continue
                }
                _isWsConnected.value = true
                // A missing expires_in_sec reads as 0 and becomes 1; with total 1 the inner
                // countdown never runs and a new token is requested after the single trailing
                // second.
                val total = fresh.expiresInSec.coerceAtLeast(1)
                // sha256 returns 64 lowercase hex characters; the first 16 are kept and uppercased
                // to form the signature shown with the QR.
                val hash = sha256(fresh.token).take(16).uppercase()
                _activeQrToken.value = DynamicQrToken(
                    ticketId = event.ticketId, tokenCode = fresh.token, hashSignature = hash,
                    remainingSeconds = total, totalSeconds = total, timestamp = System.currentTimeMillis(), matrixSeed = 0L,
                )
                // With total = 30, the QR shows 30 first, then 29 down to 1 at one-second steps,
                // and the trailing delay adds a last second, so each token is displayed for about
                // 30 s before a new one is requested. Each step counts down the value shown, in one
                // atomic update, so a forceRefreshToken in between restarts the countdown for its
                // fresh token.
                var rem = total
                while (rem > 1) {
                    delay(1_000)
                    // When the QR flow is null the update yields null and the loop counts down its
                    // local copy instead, so it still ends after total − 1 steps.
                    rem = _activeQrToken.updateAndGet { it?.copy(remainingSeconds = it.remainingSeconds - 1) }
                        ?.remainingSeconds ?: (rem - 1)
                }
                // Al expirar, pide un token nuevo.
                delay(1_000)
            }
        }
    }

    /** Cancela la rotación del token y limpia el QR activo. */
    fun closeTicketVault() {
        // Calling this with no vault open only resets the flows; the job is cancelled before the
        // state is cleared.
        ticketVaultJob?.cancel()
        ticketVaultJob = null
        currentActiveEventId = null
        _isWsConnected.value = false
        _activeQrToken.value = null
    }

    /** Reemisión inmediata del token del evento activo. */
    fun forceRefreshToken() {
        // A no-op when no vault is open.
        val eventId = currentActiveEventId ?: return
        // Errors are not reported, and a null token leaves the current QR untouched.
        launchSafe(report = false) {
            val fresh = getEventCheckinToken(eventId) ?: return@launchSafe
            val total = fresh.expiresInSec.coerceAtLeast(1)
            // Only replaces a QR that still exists, keeping its ticketId; the running loop then
            // counts down from the new total because each step decrements the value currently
            // shown.
            _activeQrToken.value = _activeQrToken.value?.let { current ->
                current.copy(
                    tokenCode = fresh.token,
                    hashSignature = sha256(fresh.token).take(16).uppercase(),
                    remainingSeconds = total, totalSeconds = total,
                    timestamp = System.currentTimeMillis(),
                )
            }
        }
    }

    // ── Feed ─────────────────────────────────────────────────────────────────

    internal val _feedStream = MutableStateFlow<List<FeedStreamItem>>(emptyList())
    /**
     * Replaced wholesale by loadFeed; createPost prepends to it, and like, bookmark, follow and
     * delete actions edit it in place.
     */
    val feedStream = _feedStream.asStateFlow()
    internal val _stories = MutableStateFlow<List<StoryGroup>>(emptyList())
    val stories = _stories.asStateFlow()
    internal val _postComments = MutableStateFlow<Map<String, List<Comment>>>(emptyMap())
    val postComments = _postComments.asStateFlow()
    /**
     * The same flow as postComments, so board items and feed posts share one comment list per post
     * id.
     */
    val boardComments = postComments

    private val _wips = MutableStateFlow<List<FeedPost>>(emptyList())
    /**
     * Posts loaded from /wips; like, bookmark and follow changes are mirrored here by
     * mutateFeedPost and followUserMark.
     */
    val wips: StateFlow<List<FeedPost>> = _wips
    private val _highlights = MutableStateFlow<List<Highlight>>(emptyList())
    /**
     * Filled by loadHighlights; deleteHighlight removes entries locally before its request.
     */
    val highlights: StateFlow<List<Highlight>> = _highlights.asStateFlow()

    /** The profile currently being viewed, if any. */
    internal val _viewedProfile = MutableStateFlow<ViewedProfile?>(null)
    /**
     * Set to a loading placeholder by openUserProfile and cleared by closeUserProfile; like and
     * comment counts are mirrored into its posts.
     */
    val viewedProfile: StateFlow<ViewedProfile?> = _viewedProfile

     /**
      * Replaced by loadEvents; editEvent swaps one entry and deleteEvent removes one, both only
      * after the server succeeds.
      */
     internal val _confirmedEvents = MutableStateFlow<List<ConfirmedEvent>>(emptyList())
     val confirmedEvents: StateFlow<List<ConfirmedEvent>> = _confirmedEvents.asStateFlow()
     /**
      * Newest first. Local entries carry a "local_notif_" id, and loadNotifications replaces the
      * whole list with the server's copy.
      */
     internal val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
     val notifications: StateFlow<List<AppNotification>> = _notifications
     /**
      * Newest first; recordSentSms prepends a local entry before its request.
      */
     internal val _sentSmsList = MutableStateFlow<List<SmsMessage>>(emptyList())
     val sentSmsList: StateFlow<List<SmsMessage>> = _sentSmsList
     /**
      * Holds only conversations with isGroup set; applyConversations splits each server fetch
      * between this list and directs.
      */
     private val _groups = MutableStateFlow<List<ConversationItem>>(emptyList())
     val groups: StateFlow<List<ConversationItem>> = _groups
     /**
      * Direct conversations; presence frames update isOnline here by peerId.
      */
     internal val _directs = MutableStateFlow<List<ConversationItem>>(emptyList())
     val directs: StateFlow<List<ConversationItem>> = _directs
     /** Mensajes agrupados por conversación: cada chat se recompone sólo por la suya. */
     internal val _activeChatMessages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
     /**
      * A conversation has a key only after its messages were loaded or a message was appended to
      * it, and onIncomingMessage uses that key to decide whether to append a live message.
      */
     val activeChatMessages: StateFlow<Map<String, List<ChatMessage>>> = _activeChatMessages.asStateFlow()
     /**
      * Per conversation, each member's delivered and read positions, compared with numeric message
      * ids in statusFor.
      */
     private val _receipts = MutableStateFlow<Map<String, List<Receipt>>>(emptyMap())
     /**
      * Starts blank, is filled by loadProfile and is reset to blank by stopSession.
      */
     internal val _userProfile = MutableStateFlow(blankProfile())
     val userProfile: StateFlow<UserProfile> = _userProfile.asStateFlow()

     // Id of the conversation being viewed; its messages are reloaded on resync.
     private var activeConversationId: String? = null
     /**
      * Created once per session in startSession and dropped in stopSession; a later startSession
      * reuses it while it exists.
      */
     private var chatSocket: RealtimeSocket? = null
     /** Counter that keeps local message ids unique within the same millisecond. */
     private var localCounter = 0L

    /** Notificación de sistema. */
    private var onSystemNotification: ((id: Int?, title: String?, message: String?, type: String?) -> Unit)? = null
    /**
     * Only one callback is kept; a new one replaces the old. Until one is set, incoming messages
     * and notification frames raise no system alert.
     */
    fun setOnSystemNotification(callback: (id: Int?, title: String?, message: String?, type: String?) -> Unit) {
        onSystemNotification = callback
    }

     /** Publica el error; un 401 además señala la sesión expirada. */
     internal fun reportError(e: Throwable) {
         // Only an ApiException with status 401 counts as an expired session; every other failure
         // is published as userMessage(e).
         if (e is ApiException && e.status == 401) {
             // Sesión caducada: mensaje específico y aviso de expiración.
             _errors.tryEmit("Tu sesión expiró. Inicia sesión de nuevo.")
             _sessionExpired.tryEmit(Unit)
         } else {
             _errors.tryEmit(userMessage(e))
         }
     }

     /** Lanza el bloque en el scope; si falla, informa el error cuando `report` es verdadero. */
    private fun launchSafe(report: Boolean = true, block: suspend () -> Unit) {
        // Cancellation is rethrown so a cancelled job ends normally; any other Exception is caught
        // here and never reaches the scope's handler. Blocks that revert optimistic state rethrow
        // after reverting precisely so their failure ends up here and is reported.
        scope.launch {
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (report) reportError(e)
            }
        }
    }

        /**
         * Its userId, delivered and read values come from a conversation's receipts array;
         * statusFor compares delivered and read against numeric message ids.
         */
        private class Receipt(val userId: String, val delivered: Long, val read: Long)

    /** Runs a supplementary backend call, swallowing any failure other than cancellation. */
    internal suspend fun quietly(block: suspend () -> Unit) {
        /**
         * Lets a chain of independent refreshes (refreshSocial, refreshWips, setRsvp, resync)
         * continue past a failed call while still honouring cancellation.
         */
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expected: Exception) {
        }
    }

    /**
     * Without a client nothing changes; request and parse errors propagate to the caller, which is
     * refreshAll or, through quietly, resync.
     */
    internal suspend fun loadFeed() {
        val api = api ?: return
        val json = api.get("/feed")
        // Converted with myUserId, so in refreshAll it runs after loadProfile has set the id.
        val posts = json.mapArray("posts") { it.toFeedPost(myUserId) }
        _feedStream.value = posts.map { FeedStreamItem.Post(it) }
    }

    /**
     * Replaces only boardItems; the other profile fields keep whatever loadProfile last wrote.
     */
    internal suspend fun loadMyPosts() {
        val api = api ?: return
        val json = api.get("/me/posts")
        val items = json.mapArray("posts") { it.toGridItem() }
        _userProfile.update { it.copy(boardItems = items) }
    }

    /**
     * Any failure yields an empty list and is not reported, so the caller cannot tell a failed
     * request from a user with no likes.
     */
    suspend fun loadMyLikes(): List<GridMediaItem> {
        val api = api ?: return emptyList()
        return try {
            val json = api.get("/me/likes")
            json.mapArray("posts") { it.toGridItem() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expected: Exception) {
            emptyList()
        }
    }

    /**
     * Same contract as loadMyLikes: an empty list both with no client and on any failure, nothing
     * reported.
     */
    suspend fun loadMyBookmarks(): List<GridMediaItem> {
        val api = api ?: return emptyList()
        return try {
            val json = api.get("/me/bookmarks")
            json.mapArray("posts") { it.toGridItem() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expected: Exception) {
            emptyList()
        }
    }

    /**
     * Reads the "posts" array of /stories and publishes one StoryGroup per author; errors
     * propagate to the caller.
     */
    internal suspend fun loadStories() {
        val api = api ?: return
        val json = api.get("/stories")
        val items = json.mapArray("posts") { it.toStoryItem(myUserId) }
        // Group the stories by author; each author's first story supplies the group header.
        val groups = items.groupBy { it.authorId }
            .map { (authorId, list) ->
                val head = list.first()
                // The group's author fields come from the first story of that author in server
                // order.
                StoryGroup(
                    authorId = authorId,
                    authorName = head.authorName,
                    authorHandle = head.authorHandle,
                    authorAvatarUrl = head.authorAvatarUrl,
                    isMine = head.isMine,
                    items = list,
                )
            }
            .sortedWith(
                StoryUnseenThenDescending(StoryMineDescending())
                    .thenByDescending { group -> group.items.maxOf { it.createdAt } }
            )
        // Order comes first from the two named comparators; groups they leave tied are ordered by
        // their newest createdAt, latest first. maxOf cannot throw because groupBy never yields an
        // empty list.
        _stories.value = groups
    }

    /** Refreshes the social state in the background; each step fails quietly. */
    fun refreshSocial() {
        // The five steps run one after another in a single coroutine; each is wrapped in quietly,
        // so one failure neither stops the rest nor reaches errors. this is the repository, since
        // launchSafe's block has no receiver.
        if (api == null) return
        launchSafe(false) {
            quietly { refreshSocialWips(this) }
            quietly { refreshSocialFeed(this) }
            quietly { refreshSocialPosts(this) }
            quietly { refreshSocialStories(this) }
            quietly { refreshSocialHighlights(this) }
        }
    }

    // ─────────────────────────────────────────────────────────── posts ──────

    suspend fun loadWips() {
        // Replaces the list in full; errors propagate, which is why refreshWips wraps this in
        // quietly.
        val client = api ?: return
        val r = client.get("/wips")
        _wips.value = r.mapArray("posts") { it.toFeedPost(myUserId) }
    }

    /**
     * Fire-and-forget: errors are neither reported nor rethrown.
     */
    fun refreshWips() {
        if (api == null) return
        launchSafe(false) { quietly { loadWips() } }
    }

    /** Follow/unfollow [handleWithAt] and reflect it on the loaded posts. */
    fun followUser(handleWithAt: String, follow: Boolean) {
        // Without a client the method returns before marking, so nothing changes locally either.
        val client = api ?: return

        // The follow state is marked before the request, so the posts update at once; a failed
        // request reverts it in FollowUserAction.
        followUserMark(handleWithAt, follow)
        // Handles are kept with a leading "@" locally; the path uses the bare handle, so "@abc"
        // becomes "/users/abc/follow".
        val path = "/users/${handleWithAt.removePrefix("@")}/follow"
        // FollowUserAction receives the repository itself, which it can use to reach
        // followUserMark.
        launchSafe { FollowUserAction(follow, client, path, this, handleWithAt)() }
    }

    internal fun followUserMark(handleWithAt: String, v: Boolean) {
        // Matches authorHandle with its "@" included, so callers must pass the same form the posts
        // store.
        _wips.update { list -> list.map { if (it.authorHandle == handleWithAt) it.copy(authorFollowing = v) else it } }
        _feedStream.update { list ->
            list.map {
                if (it is FeedStreamItem.Post && it.post.authorHandle == handleWithAt)
                    FeedStreamItem.Post(it.post.copy(authorFollowing = v)) else it
            }
        }
    }

    // ─────────────────────────────────────────────────────────── chats ──────

    /** Send a shared post into [conversationId], shown optimistically first. */
    fun sendSharedPost(conversationId: String, postId: String) {
        // The id joins the current time with the counter so two messages created in the same
        // millisecond still differ; status SENDING marks it as not yet confirmed.
        val local = ChatMessage(
            "local_sp_${System.currentTimeMillis()}_${localCounter++}", "Yo",
            "📎 Publicación compartida", formatClock(System.currentTimeMillis()), true,
            myUserId, "SENDING",
        )
        // dispatchSpecial returns before appending when there is no client, so without a server
        // nothing appears in the chat.
        dispatchSpecial(conversationId, local, "📎 Publicación compartida") {
            JSONObject().put("shared_post_id", postId)
        }
    }

    /**
     * A post can sit in both wips and the feed, so both lists are rewritten with the same
     * transform.
     */
    private fun mutateFeedPost(id: String, transform: (FeedPost) -> FeedPost) {
        _wips.update { list -> list.map { if (it.id == id) transform(it) else it } }
        _feedStream.update { list ->
            list.map {
                if (it is FeedStreamItem.Post && it.post.id == id) FeedStreamItem.Post(transform(it.post)) else it
            }
        }
    }

    /**
     * Items of the signed-in user's board whose id matches; other profile fields are kept.
     */
    private fun mutateBoardItem(id: String, transform: (GridMediaItem) -> GridMediaItem) {
        _userProfile.update { p ->
            p.copy(boardItems = p.boardItems.map { if (it.id == id) transform(it) else it })
        }
    }

    /**
     * Does nothing while no profile is being viewed, because the update maps null to null.
     */
    private fun mutateViewedPost(id: String, transform: (GridMediaItem) -> GridMediaItem) {
        _viewedProfile.update { p ->
            p?.copy(posts = p.posts.map { if (it.id == id) transform(it) else it })
        }
    }

    /**
     * Searches the feed first and then wips; board items and viewed-profile posts are not searched
     * here.
     */
    private fun findPost(id: String): FeedPost? =
        (_feedStream.value.filterIsInstance<FeedStreamItem.Post>().firstOrNull { it.post.id == id }?.post)
            ?: _wips.value.firstOrNull { it.id == id }

    /** Fold a post endpoint's `{likes_count, comments_count, is_liked, is_bookmarked}`
     *  into every local surface holding [id]. */
    private fun syncCounts(id: String, j: JSONObject) {
        // The response is trusted as it stands: absent fields read as 0 or false and are written
        // as those values.
        val likes = j.optInt("likes_count")
        val comments = j.optInt("comments_count")
        val liked = j.optBoolean("is_liked")
        val bookmarked = j.optBoolean("is_bookmarked")
        // Feed and wips copies take all four values, including the bookmark flag.
        mutateFeedPost(id) {
            it.copy(
                likesCount = likes, commentsCount = comments,
                isLiked = liked, isBookmarked = bookmarked,
            )
        }
        // Grid items get counts and the like flag only; their copy here carries no bookmark flag.
        mutateBoardItem(id) {
            it.copy(likesCount = likes, commentsCount = comments, isLiked = liked)
        }
        mutateViewedPost(id) {
            it.copy(likesCount = likes, commentsCount = comments, isLiked = liked)
        }
    }

    /** Flip the like on [postId]. */
    fun toggleLike(postId: String) {
        // The current like state is taken from the first surface holding the post: feed or wips,
        // then the board, then the viewed profile; an id found nowhere makes this a no-op.
        val state = findPost(postId)?.isLiked
            ?: _userProfile.value.boardItems.firstOrNull { it.id == postId }?.isLiked
            ?: _viewedProfile.value?.posts?.firstOrNull { it.id == postId }?.isLiked
            ?: return
        setLiked(postId, !state)
    }

    /**
     * Board items share ids with posts, so this is the same toggle.
     */
    fun toggleBoardItemLike(itemId: String) = toggleLike(itemId)

    /**
     * Adds or removes one like on every surface, never below zero; for example a liked post with 5
     * likes becomes unliked with 4, and an unlike on 0 stays 0.
     */
    private fun applyLike(id: String, v: Boolean) {
        val delta = if (v) 1 else -1
        mutateFeedPost(id) {
            it.copy(isLiked = v, likesCount = (it.likesCount + delta).coerceAtLeast(0))
        }
        mutateBoardItem(id) {
            it.copy(isLiked = v, likesCount = (it.likesCount + delta).coerceAtLeast(0))
        }
        mutateViewedPost(id) {
            it.copy(isLiked = v, likesCount = (it.likesCount + delta).coerceAtLeast(0))
        }
    }

    /**
     * The local flip comes first; without a client it stays local.
     */
    private fun setLiked(id: String, like: Boolean) {
        applyLike(id, like)
        val a = api ?: return
        launchSafe {
            try {
                val r = if (like) a.post("/posts/$id/like") else a.delete("/posts/$id/like")
                // On success the server's counts replace the optimistic ones on every surface.
                syncCounts(id, r)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Undoes the flip by applying the opposite change, then rethrows so launchSafe
                // reports the failure.
                applyLike(id, !like)
                throw e
            } // revierte
        }
    }

    // ── Marcador ──────────────────────────────────────────────────────────────
    /** Alterna el "Guardado" de un post. */
    fun toggleBookmark(postId: String) {
        // Only posts in the feed or wips can be bookmarked; other ids return without any change.
        val old = findPost(postId) ?: return
        val marked = old.isBookmarked
        // Flips the flag locally first, using the value read before the flip.
        mutateFeedPost(postId) { it.copy(isBookmarked = !marked) }
        val a = api ?: return
        launchSafe {
            try {
                // The request is chosen from the old state: not bookmarked sends POST, bookmarked
                // sends DELETE.
                val r = if (!marked) a.post("/posts/$postId/bookmark") else a.delete("/posts/$postId/bookmark")
                syncCounts(postId, r)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Restores the original flag on every copy, then rethrows for reporting.
                mutateFeedPost(postId) { it.copy(isBookmarked = marked) }
                throw e
            } // revierte
        }
    }

    // ── Comentarios ───────────────────────────────────────────────────────────
    fun loadComments(postId: String) {
        // Fire-and-forget; failures are not reported.
        val a = api ?: return
        launchSafe(false) { LoadCommentsAction(a, postId, this)() }
    }

    /**
     * Moves the comment count on every surface, floored at zero; for example −1 on a count of 0
     * stays 0.
     */
    internal fun bumpCommentCount(postId: String, delta: Int) {
        mutateFeedPost(postId) { fp ->
            fp.copy(commentsCount = (fp.commentsCount + delta).coerceAtLeast(0))
        }
        mutateBoardItem(postId) { gi ->
            gi.copy(commentsCount = (gi.commentsCount + delta).coerceAtLeast(0))
        }
        mutateViewedPost(postId) { vp ->
            vp.copy(commentsCount = (vp.commentsCount + delta).coerceAtLeast(0))
        }
    }

    /**
     * Blank or whitespace-only text is ignored after trimming, and without a client no local
     * change is made.
     */
    fun addComment(postId: String, text: String, authorName: String, authorAvatarUrl: String) {
        val txt = text.trim()
        if (txt.isEmpty()) return
        val a = api ?: return  // sin servidor: sin persistencia no se toca la UI

        // Optimista: se muestra al instante.
        val profile = _userProfile.value
        // Prefixed local id; it is never numeric, so it stays distinct from server ids until the
        // server's comment replaces it.
        val localId = "local_c_${System.currentTimeMillis()}_${localCounter++}"
        // Shown under the given name and avatar, falling back to the profile's when blank.
        val localComment = Comment(
            id = localId,
            postId = postId,
            authorId = "current_user",
            authorName = authorName.ifBlank { profile.fullName },
            authorHandle = profile.handle,
            authorAvatarUrl = authorAvatarUrl.ifBlank { profile.avatarUrl },
            content = txt,
            timestamp = "Ahora"
        )
        // Appends to this post's list, creating the list when the post had none.
        _postComments.update { existing ->
            val current = existing[postId].orEmpty()
            existing + (postId to (current + localComment))
        }
        // The count rises together with the optimistic comment, and is lowered again if the
        // request fails.
        bumpCommentCount(postId, +1)

        // Validar y REVERTIR si la persistencia falla, para no mostrar mensajes fantasma.
        launchSafe {
            try {
                val created = a.post("/posts/$postId/comments", JSONObject().put("body", txt))
                // Swaps the local comment for the server's version in place. If the post's list no
                // longer exists, for instance after stopSession, the map is left unchanged.
                _postComments.update { all ->
                    val lst = all[postId]?.map {
                        if (it.id == localId) created.toComment(myUserId) else it
                    } ?: return@update all
                    all + (postId to lst)
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Removes only the local comment, keeping any comments loaded meanwhile, then
                // lowers the count and rethrows for reporting.
                _postComments.update { all ->
                    all[postId]?.let { all + (postId to it.filter { c -> c.id != localId }) }
                        ?: all
                }
                bumpCommentCount(postId, -1)
                throw e
            } // revierte
        }
    }

    /**
     * Blank name and avatar make addComment use the profile's values.
     */
    fun addBoardComment(itemId: String, text: String) {
        addComment(postId = itemId, text = text, authorName = "", authorAvatarUrl = "")
    }

    // ── Crear contenido (solo con servidor) ──────────────────────────────────
    suspend fun createPost(
        kind: String, mediaUrl: String?, thumbUrl: String?, isVideo: Boolean,
        durationSec: Int, caption: String?, geo: GeoInfo?
    ) {
        // Unlike most actions this throws without a client, and request errors also reach the
        // caller.
        val a = api ?: throw IllegalStateException("Sin servidor")
        val body = JSONObject()
            .put("kind", kind).put("media_url", mediaUrl).put("thumb_url", thumbUrl)
            .put("is_video", isVideo).put("duration_sec", durationSec)
            .put("caption", caption)
        // Location fields are added only when geo is given.
        if (geo != null) body.put("lat", geo.lat).put("lng", geo.lng).put("place", geo.place)
        val created = a.post("/posts", body)

        // A created POST is prepended to the feed and to the board; any other kind only reloads
        // stories, so the new item appears once loadStories returns.
        if (kind == "POST") {
            _feedStream.update { listOf(FeedStreamItem.Post(created.toFeedPost(myUserId))) + it }
            _userProfile.update { p -> p.copy(boardItems = listOf(created.toGridItem()) + p.boardItems) }
        } else {
            loadStories()
        }
    }

    /** Открытый пост или история. */
    class OpenedPost(val item: GridMediaItem?, val story: StoryGroup?)

    /** Свои хайлайты. */
    suspend fun loadHighlights() {
        // Without a client the current highlights stay as they are. Request errors are not caught
        // here and reach the caller.
        val c = api ?: return
        val root = c.get("/me/highlights")
        /**
         * Replaces the list with the server's highlights, converted with myUserId.
         */
        _highlights.value = root.mapArray("highlights") { it.toHighlight(myUserId) }
    }

    /** Архив историй. При ошибке — пустой список. */
    suspend fun loadVault(): List<StoryItem> {
        // Unlike loadMyLikes this reports the failure before returning the empty list.
        val c = api ?: return emptyList()
        return try {
            val root = c.get("/me/stories/vault")
            root.mapArray("posts") { it.toStoryItem(myUserId) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            emptyList()
        }
    }

    /**
     * Создаёт хайлайт из набора историй.
     * @return true при успехе.
     */
    suspend fun createHighlight(title: String, storyIds: List<String>): Boolean {
        // Returns false without a client. The highlights are reloaded after creating, and a
        // failure in that reload is reported and also yields false.
        val c = api ?: return false
        return try {
            // Story ids are sent in the given order as a JSON array.
            val arr = JSONArray().apply { storyIds.forEach { put(it) } }
            c.post("/me/highlights", JSONObject().put("title", title).put("story_ids", arr))
            loadHighlights()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            false
        }
    }

    fun deleteHighlight(id: String) {
        // Removed locally before the request; a failed delete reloads the highlights from the server.
        _highlights.update { cur -> cur.filterNot { it.id == id } }
        val c = api ?: return
        // deleteHighlightRemote receives the repository so it can reload the list when the delete
        // fails.
        launchSafe { deleteHighlightRemote(c, id, this) }
    }

    /**
     * Загружает пост /posts/{id}: для kind = STORY — группа из одной истории, иначе элемент сетки.
     * null — если нет клиента или при ошибке.
     */
    suspend fun loadPostToOpen(id: String): OpenedPost? {
        // Failures are reported and give null, the same result as having no client.
        val c = api ?: return null
        return try {
            val o = c.get("/posts/$id")
            // A STORY becomes a one-story group whose header comes from that story; any other kind
            // opens as a grid item.
            if (o.str("kind") == "STORY") {
                val s = o.toStoryItem(myUserId)
                OpenedPost(item = null, story = StoryGroup(
                    s.authorId, s.authorName, s.authorHandle, s.authorAvatarUrl, s.isMine, listOf(s)))
            } else OpenedPost(item = o.toGridItem(), story = null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            null
        }
    }

    // ——— Мутации постов ———
    // Локально применяем изменение сразу (оптимистично); в реальном режиме пишем в бэкенд и
    // при ошибке откатываем снимком. В mock — только локально.

    /** Удалить пост из ленты и с доски. */
    fun deletePost(postId: String) {
        // Snapshots of the feed and board are taken before the removal so a failed delete can put
        // them back.
        val prevFeed = _feedStream.value
        val prevBoard = _userProfile.value.boardItems
        _feedStream.update { f ->
            f.filterNot { it is FeedStreamItem.Post && it.post.id == postId }
        }
        _userProfile.update { u -> u.copy(boardItems = u.boardItems.filterNot { it.id == postId }) }
        // Without a client the removal is kept locally.
        val c = api ?: return
        launchSafe {
            try {
                c.delete("/posts/$postId")
            } catch (e: Exception) {
                // Restores the whole snapshots, so changes made to the feed or board between the
                // removal and the failure are replaced as well; the error is then rethrown.
                _feedStream.value = prevFeed
                _userProfile.update { u -> u.copy(boardItems = prevBoard) }
                throw e
            }
        }
    }

    /** Удалить одну историю. Группа, оставшаяся без историй, убирается из ленты. */
    fun deleteStory(storyId: String) {
        // The previous stories are kept for restoring on failure.
        val prev = _stories.value
        // Removes the story from every group and then drops groups left empty.
        _stories.update { s -> s.map { g ->
            g.copy(items = g.items.filterNot { it.id == storyId })
        }.filter { it.items.isNotEmpty() } }
        val c = api ?: return
        launchSafe {
            try {
                c.delete("/stories/$storyId")
            } catch (e: Exception) {
                // Puts back the full earlier story list and rethrows.
                _stories.value = prev
                throw e
            }
        }
    }

    /** Общая мутация лайка истории в локальном сторе (применяется и к реальному, и к mock-режиму). */
    internal fun mutateStoryLiked(storyId: String, liked: Boolean) {
        // Changes the count by one in the given direction, floored at zero; for example liking a
        // story with 3 likes gives 4 and sets isLiked.
        _stories.update { list ->
            list.map { group ->
                group.copy(items = group.items.map { item ->
                    if (item.id != storyId) item else item.copy(
                        likesCount = (item.likesCount + (if (liked) 1 else -1)).coerceAtLeast(0),
                        isLiked = liked,
                    )
                })
            }
        }
    }

    /**
     * The local change comes first; a failed request applies the opposite change and rethrows.
     */
    fun setStoryLiked(storyId: String, like: Boolean) {
        mutateStoryLiked(storyId, like)
        val c = api ?: return
        launchSafe {
            try {
                if (like) c.post("/stories/$storyId/like", JSONObject())
                else c.delete("/stories/$storyId/like")
            } catch (e: Exception) {
                mutateStoryLiked(storyId, !like)
                throw e
            }
        }
    }

    /**
     * The viewed flag is set in every group holding the story and is not undone when the request
     * fails.
     */
    fun markStoryViewed(storyId: String) {
        // Optimista: marca vista localmente al instante.
        _stories.update { groups ->
            groups.map { group ->
                group.copy(items = group.items.map { s ->
                    if (s.id == storyId) s.copy(isViewed = true) else s
                })
            }
        }
        val client = api ?: return
        // Failures are ignored; the story stays marked as viewed locally.
        launchSafe(false) { client.post("/stories/$storyId/view", JSONObject()) }
    }

    // ── Perfil de OTRO usuario: seguir/dejar de seguir ──────────

    fun openUserProfile(handleWithAt: String) {
        // Without a client nothing is shown. A placeholder profile built from the bare handle
        // (used as both handle and name) is shown in loading state until openUserProfileRemote
        // fills it in.
        val client = api ?: return
        val handle = handleWithAt.removePrefix("@")
        _viewedProfile.value = JSONObject().put("handle", handle).put("full_name", handle).toViewedProfile().copy(loading = true)
        launchSafe { openUserProfileRemote(client, handle, this) }
    }

    /**
     * Dropping the viewed profile also stops mutateViewedPost from changing anything.
     */
    fun closeUserProfile() { _viewedProfile.value = null }

    /**
     * Uses the profile shown when tapped; nothing happens when no profile is open.
     */
    fun toggleFollowViewed() {
        val client = api ?: return
        val v = _viewedProfile.value ?: return
        val handle = v.handle.removePrefix("@")
        launchSafe { toggleFollowViewedRemote(v, client, handle) }
    }

    /**
     * Returns the users and an error message; the message is null on success and also when there
     * is no client.
     */
    suspend fun loadFollowList(handleWithAt: String, followers: Boolean): Pair<List<AppUser>, String?> {
        val client = api ?: return Pair(emptyList(), null)
        val handle = handleWithAt.removePrefix("@")
        return try {
            val r = client.get("/users/$handle/${if (followers) "followers" else "following"}")
            Pair(r.mapArray("users") { it.toAppUser() }, null)
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { Pair(emptyList(), e.userMessage()) }
    }

    /**
     * Only non-null flags are sent; the profile is reloaded afterwards, and the result is null on
     * success or a user-facing error message.
     */
    suspend fun updateSettings(isPrivate: Boolean? = null, isCreator: Boolean? = null): String? {
        val client = api ?: return null
        return try {
            client.put("/me/settings", JSONObject().apply {
                if (isPrivate != null) put("is_private", isPrivate)
                if (isCreator != null) put("is_creator", isCreator)
            })
            loadProfile()
            null
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { e.userMessage() }
    }

    // ── Panel de creador ──────────────────────────────────

    suspend fun loadCreatorStatus(): CreatorStatus? {
        // Any failure, like a missing client, gives null without reporting.
        val client = api ?: return null
        return try {
            val r = client.get("/me/creator")
            r.toCreatorStatus()
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { null }
    }

    // ── Ajustes de usuario: contraseña + visibilidad de conexión.

    suspend fun setOnlineVisibility(show: Boolean): String? {
        // The local flag changes only after the server accepts the setting.
        val client = api ?: return "Sin conexión"
        return try {
            client.put("/me/online-visibility", JSONObject().put("show_online_status", show))
            _userProfile.update { it.copy(showOnlineStatus = show) }
            null
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { e.userMessage() }
    }

    /**
     * Returns null on success or a user-facing message; no local state changes.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String): String? {
        val client = api ?: return "Sin conexión"
        return try {
            client.put("/me/password", JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword))
            null
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { e.userMessage() }
    }

    /**
     * Verifica que el email del usuario es real enviándole un código.
     * Devuelve null si fue bien o un mensaje de error.
     */
    suspend fun sendVerifyEmailCode(): String? {
        val client = api ?: return "Sin conexión"
        return try {
            val res = client.post("/me/verify-email/send")
            // A server answer of already_verified reloads the profile so the verified flag can be
            // picked up.
            if (res.optBoolean("already_verified")) loadProfile()
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.userMessage()
        }
    }

    /** Confirma el código de verificación. Marca el email como verificado si fue correcto. */
    suspend fun confirmVerifyEmailCode(code: String): String? {
        // Any successful response marks the email as verified locally.
        val client = api ?: return "Sin conexión"
        return try {
            client.post("/me/verify-email/confirm", JSONObject().put("code", code))
            _userProfile.update { it.copy(emailVerified = true) }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.userMessage()
        }
    }

    // ── Follow requests ───────────────────────────────────────────────────

    /** Lista de solicitudes de seguimiento pendientes que he recibido. */
    suspend fun loadFollowRequests(): List<AppUser> {
        // Failures give an empty list and are not reported.
        val client = api ?: return emptyList()
        return try {
            val response = client.get("/me/follow-requests")
            response.mapArray("users") { it.toAppUser() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Acepta o rechaza una solicitud. Devuelve true si la operación tuvo éxito. */
    suspend fun respondFollowRequest(handleWithAt: String, accept: Boolean): Boolean {
        // Returns false without a client or on a reported failure.
        val client = api ?: return false
        val handle = handleWithAt.removePrefix("@")
        return try {
            // Accepting uses POST on the accept path; rejecting uses DELETE on the request itself.
            if (accept) client.post("/me/follow-requests/$handle/accept")
            else client.delete("/me/follow-requests/$handle")
            // Si aceptamos, refrescamos el perfil.
            if (accept) refreshProfileQuietly()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            false
        }
    }

    /** Lista de amigos. */
    suspend fun loadFriends(): List<AppUser> {
        // Failures are reported and give an empty list.
        val client = api ?: return emptyList()
        return try {
            val response = client.get("/me/friends")
            response.mapArray("users") { it.toAppUser() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            emptyList()
        }
    }

    /**
     * Failures are reported and give an empty list, the same as with no client.
     */
    suspend fun loadGroupMembers(conversationId: String): List<AppUser> {
        val api = this.api ?: return emptyList()
        return try {
            val res = api.get("/conversations/$conversationId/members")
            res.mapArray("users") { it.toAppUser() }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { reportError(e); emptyList() }
    }

    /**
     * Handles are sent without "@"; conversations are refreshed afterwards, and a failure there
     * also gives false.
     */
    suspend fun addGroupMembers(conversationId: String, handles: List<String>): Boolean {
        val api = this.api ?: return false
        return try {
            val arr = JSONArray().apply { handles.forEach { put(it.removePrefix("@")) } }
            api.post("/conversations/$conversationId/members", JSONObject().put("handles", arr))
            refreshConversations()
            true
        } catch (e: CancellationException) { throw e } catch (e: Exception) { reportError(e); false }
    }

    /**
     * The conversations are refreshed after removing, so names and member lists update; any
     * failure gives false.
     */
    suspend fun removeGroupMember(conversationId: String, handleWithAt: String): Boolean {
        val api = this.api ?: return false
        return try {
            api.delete("/conversations/$conversationId/members/${handleWithAt.removePrefix("@")}")
            refreshConversations()
            true
        } catch (e: CancellationException) { throw e } catch (e: Exception) { reportError(e); false }
    }

    /**
     * Errors are not caught here; the profile is reloaded after the update.
     */
    suspend fun setAvatarUrl(url: String) {
        val api = this.api ?: return
        api.put("/me", JSONObject().put("avatar_url", url))
        loadProfile()
    }

    /**
     * Load events and publish them to [confirmedEvents].
     * Optionally pass device coordinates, sent as query parameters.
     */
    suspend fun loadEvents(lat: Double? = null, lng: Double? = null) {
        val api = this.api ?: return
        // Coordinates are sent only when both are given; lat 40.4 and lng −3.7 give
        // "/events?lat=40.4&lng=-3.7".
        val qs = if (lat != null && lng != null) "?lat=$lat&lng=$lng" else ""
        val res = api.get("/events$qs")
        // Replaces the whole event list with the server's.
        _confirmedEvents.value = res.mapArray("events") { it.toConfirmedEvent() }
    }

    /**
     * Create a new event.
     */
    fun createEvent(draft: CreateEventDraft) {
        // Without a client nothing happens; createEventRemote runs on the repository scope and its
        // failures are reported.
        val api = this.api ?: return
        launchSafe { createEventRemote(draft, api, this) }
    }

    /**
     * Fetch event details.
     * Returns null if there is no API client or the request fails.
     */
    suspend fun loadEventDetail(id: String): EventDetail? {
        // Failures are reported and give null.
        val api = this.api ?: return null
        return try {
            api.get("/events/$id").toEventDetail()
        } catch (e: CancellationException) { throw e } catch (e: Exception) { reportError(e); null }
    }

    // Returns an error message, or null on success; events and notifications are refreshed afterwards.
    suspend fun setRsvp(id: String, going: Boolean): String? {
        // With no client this returns null, the same as success.
        val client = api ?: return null
        return try {
            val path = "/events/$id/rsvp"
            if (going) client.post(path) else client.delete(path)
            // Refreshes of events and notifications are wrapped in quietly, so their failure does
            // not turn a successful RSVP into an error.
            quietly { loadEvents() }
            quietly { loadNotifications() }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            userMessage(error)
        }
    }

    /**
     * Unlike setRsvp, a missing client gives a message here.
     */
    suspend fun editEvent(id: String, draft: CreateEventDraft): String? {
        val client = api ?: return "Sin conexión"
        return try {
            val body = JSONObject()
                .put("title", draft.title)
                .put("venue", draft.venue)
                .put("city", draft.city)
                .put("date_day", draft.dateDay)
                .put("date_month", draft.dateMonth)
                .put("time", draft.time)
                .put("tier_name", draft.tierName)
            // Coordinates are included only when set on the draft.
            draft.latitude?.let { body.put("latitude", it) }
            draft.longitude?.let { body.put("longitude", it) }
            // The server's copy of the event replaces the local entry with the same id; an event
            // not in the list is not added.
            val event = client.put("/events/$id", body).toConfirmedEvent()
            _confirmedEvents.update { events ->
                events.map { if (it.id == id) event else it }
            }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            userMessage(error)
        }
    }

    /**
     * The event leaves the local list only after the server deletes it.
     */
    suspend fun deleteEvent(id: String): String? {
        val client = api ?: return "Sin conexión"
        return try {
            client.delete("/events/$id")
            _confirmedEvents.update { events -> events.filterNot { it.id == id } }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            userMessage(error)
        }
    }

    /**
     * A missing expires_in_sec reads as 0; openTicketVault and forceRefreshToken raise that to 1
     * second.
     */
    suspend fun getEventCheckinToken(id: String): EventCheckinToken? {
        val client = api ?: return null
        return try {
            val json = client.get("/events/$id/qr-token")
            EventCheckinToken(token = json.str("token"), expiresInSec = json.optInt("expires_in_sec"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    private val TAG = "WaijepRepository"

    // ===================== API INTEGRADA =====================
    suspend fun verifyEventCheckin(eventId: String, token: String): Pair<EventCheckinResult?, String?> {
        // Returns the scanned user or an error message, never both.
        val client = api ?: return null to "Sin conexi\u00f3n"
        return try {
            val body = JSONObject().put("token", token)
            val response = client.post("/events/$eventId/verify-checkin", body)
            val result = EventCheckinResult(
                userId = response.str("user_id"),
                handle = "@${response.str("handle")}",
                fullName = response.str("full_name"),
                avatarUrl = response.str("avatar_url")
            )
            result to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { null to e.userMessage() }
    }

    // --- EVENTOS (API) ---
    suspend fun loadUserEvents(handleWithAt: String): Pair<List<EventCard>, String?> {
        // Returns the events and an error message; the message is null on success and with no
        // client.
        val client = api ?: return emptyList<EventCard>() to null
        return try {
            val handle = handleWithAt.removePrefix("@")
            val response = client.get("/users/$handle/events")
            val mapped = response.mapArray("events") { it.toEventCard() }
            mapped to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList<EventCard>() to e.userMessage()
        }
    }

    // --- NOTIFICACIONES (API) ---
    private suspend fun loadNotifications() {
        // Replaces the whole list, so locally added entries disappear unless the server returns
        // them.
        val client = api ?: return
        val response = client.get("/notifications")
        _notifications.value = response.mapArray("notifications") { it.toNotification() }
    }

    // Server-side ids are purely numeric; local ones carry a prefix.
    internal fun isServerId(id: String): Boolean = id.isNotEmpty() && id.all { it.isDigit() }

    /**
     * The read flag is set locally for any id, but only numeric server ids are sent.
     */
    fun markNotificationAsRead(id: String) {
        _notifications.update { list ->
            list.map { if (it.id == id) it.copy(isRead = true) else it }
        }
        val client = api ?: return
        if (!isServerId(id)) return
        launchSafe(false) { client.patch("/notifications/$id/read") }
    }

    /**
     * All entries are marked locally, and the request is sent even when only local entries exist.
     */
    fun markAllNotificationsAsRead() {
        _notifications.update { list ->
            list.map { it.copy(isRead = true) }
        }
        val client = api ?: return
        launchSafe(false) { client.post("/notifications/read-all") }
    }

    /**
     * Clears local and server notifications; failures are not reported and nothing is restored.
     */
    fun clearAllNotifications() {
        _notifications.value = emptyList()
        val client = api ?: return
        launchSafe(false) { client.delete("/notifications") }
    }

    /**
     * The entry is shown at once with a "local_notif_" id.
     */
    fun addNotification(
        title: String,
        message: String,
        scope: NotificationScope,
        eventId: String? = null,
        targetType: NotificationTargetType = NotificationTargetType.SECURITY_SYSTEM,
        targetId: String? = null
    ) {
        val newNotification = AppNotification(
            id = "local_notif_${System.currentTimeMillis()}_${localCounter++}",
            title = title,
            message = message,
            timestamp = "Ahora",
            isRead = false,
            scope = scope,
            eventId = eventId,
            targetType = targetType,
            targetId = targetId
        )
        _notifications.update { list ->
            listOf(newNotification) + list
        }
        val client = api ?: return
        // After the POST the list is reloaded, so the server's copy replaces the local entry;
        // failures are ignored and the local entry stays.
        launchSafe(false) {
            client.post("/notifications", JSONObject().apply {
                put("title", title)
                put("message", message)
                // Scope and target type are sent by their enum constant names.
                put("scope", scope.name)
                put("target_type", targetType.name)
                // Optional ids are sent only when given.
                if (targetId != null) put("target_id", targetId)
                if (eventId != null) put("related_event_id", eventId)
            })
            loadNotifications()
        }
    }

    // --- SMS SALIENTES (API) ---
    private suspend fun loadSms() {
        // Replaces the whole SMS list with the server's.
        val client = api ?: return
        val response = client.get("/sms")
        _sentSmsList.value = response.mapArray("sms") { it.toSmsMessage() }
    }

    /**
     * The local record is added first; a blank name is stored as the default contact label.
     */
    fun recordSentSms(phone: String, name: String, text: String) {
        val newSms = SmsMessage(
            id = "local_sms_${System.currentTimeMillis()}_${localCounter++}",
            recipientPhone = phone,
            recipientName = name.ifBlank { "Contacto Telef\u00f3nico" },
            text = text,
            timestamp = "Ahora"
        )
        _sentSmsList.update { listOf(newSms) + it }

        // Also records a system notification, which is sent to the server when a client exists.
        addNotification(
            title = "SMS Enviado de Tel\u00e9fono a Tel\u00e9fono",
            message = "Mensaje SMS transmitido a $phone (${newSms.recipientName}) con confirmaci\u00f3n de entrega.",
            scope = NotificationScope.SYSTEM
        )
        val client = api ?: return
        // recordSentSmsRemote receives the local id together with the raw inputs.
        launchSafe(false) { recordSentSmsRemote(phone, name, text, client, this, newSms.id) }
    }

    // --- CONVERSACIONES (API) ---
    private fun applyConversations(all: List<ConversationItem>) {
        // The open conversation always shows zero unread after a refresh, whatever the server
        // counted.
        val fixed = all.map { if (it.id == activeConversationId) it.copy(unreadCount = 0) else it }
        _groups.value = fixed.filter { it.isGroup }
        _directs.value = fixed.filterNot { it.isGroup }
    }

    /**
     * Errors propagate, so callers decide whether to report them.
     */
    internal suspend fun refreshConversations() {
        val client = api ?: return
        val body = client.get("/conversations")
        val conversations = body.mapArray("conversations") { it.toConversationItem(myUserId) }
        applyConversations(conversations)
    }

    /** Marca la conversación abierta, pone a cero sus no leídos y carga sus mensajes. */
    fun setActiveConversation(id: String?) {
        // Assigned before the null check, so passing null clears the open chat.
        activeConversationId = id
        if (id == null) return
        // Unread is cleared locally without moving the conversation.
        updateConversation(id, moveToTop = false) { it.copy(unreadCount = 0) }
        // Loading failures are reported.
        launchSafe { loadMessages(id) }
    }

    /**
     * Trae los mensajes de una conversación del servidor.
     * También marca los mensajes como leídos.
     */
    private suspend fun loadMessages(convId: String) {
        // Receipts are stored before the messages are merged, so applyReceipts can compute ticks
        // right after the merge; the read POST comes last and its failure propagates after the
        // messages are already shown.
        val client = api ?: return
        val body = client.get("/conversations/$convId/messages")
        val list = body.mapArray("messages") { it.toChatMessage(myUserId) }
        setReceipts(convId, body.optJSONArray("receipts"))
        _activeChatMessages.update { current ->
            val existing = current[convId].orEmpty()
            // Conserva los que aún no están en la respuesta del servidor (locales o llegados después).
            val locals = existing.filter { m -> list.none { it.id == m.id } }
            // Server messages come first, followed by local ones not in the response; for example
            // server [1, 2] plus local [2, local_msg_x] gives [1, 2, local_msg_x].
            current + (convId to (list + locals))
        }
        applyReceipts(convId)
        client.post("/conversations/$convId/read")
    }

    /**
     * Returns the list unchanged when it does not hold the id, which lets the same update run on
     * both directs and groups.
     */
    private fun applyConversationUpdate(
        transform: (ConversationItem) -> ConversationItem,
        moveToTop: Boolean,
        id: String,
        list: List<ConversationItem>,
    ): List<ConversationItem> {
        val target = list.firstOrNull { it.id == id } ?: return list
        val updatedItem = transform(target)
        return if (moveToTop) {
            // Moving to the top also stamps lastAtMs with the current time.
            listOf(updatedItem.copy(lastAtMs = System.currentTimeMillis())) + list.filter { it.id != id }
        } else {
            list.map { if (it.id == id) updatedItem else it }
        }
    }

    /**
     * Both lists receive the transform; only the one holding the id changes.
     */
    private fun updateConversation(
        id: String,
        moveToTop: Boolean,
        transform: (ConversationItem) -> ConversationItem,
    ) {
        _directs.update { list -> applyConversationUpdate(transform, moveToTop, id, list) }
        _groups.update { list -> applyConversationUpdate(transform, moveToTop, id, list) }
    }

    /**
     * Looks in directs first and then in groups.
     */
    private fun conversationById(id: String): ConversationItem? =
        _directs.value.firstOrNull { it.id == id } ?: _groups.value.firstOrNull { it.id == id }

    // ── Recibos (doble check) ──

    private fun setReceipts(convId: String, arr: JSONArray?) {
        // A response with no receipts keeps the stored ones; entries that are not objects are
        // skipped.
        if (arr == null) return
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Receipt(o.str("user_id"), o.optLong("delivered"), o.optLong("read"))
        }
        _receipts.update { it + (convId to list) }
    }

    /** Estado visible de un mensaje: comparamos su id contra los recibos de los demás. */
    private fun statusFor(convId: String, msg: ChatMessage): String {
        // Ids are compared as numbers; local ids do not parse and read as SENDING. With message
        // 120, others read at 130 give SEEN; read at 100 but delivered at 125 give DELIVERED;
        // otherwise SENT.
        val t = msg.id.toLongOrNull() ?: return "SENDING"
        val others = _receipts.value[convId].orEmpty().filter { it.userId != myUserId }
        return when {
            // SEEN needs at least one other member and all of them must have read it; a chat with
            // no other receipts shows SENT.
            others.isNotEmpty() && others.all { it.read >= t } -> "SEEN"
            others.any { it.delivered >= t } -> "DELIVERED"
            else -> "SENT"
        }
    }

    /** Recalcula los ticks de mis mensajes con los recibos más recientes. */
    internal fun applyReceipts(convId: String) = _activeChatMessages.update { cur ->
        val list = cur[convId] ?: return@update cur
        // Only my own messages that are not deleted have their status recomputed.
        val refreshed = list.map { m ->
            if (m.isFromMe && !m.isDeleted) m.copy(status = statusFor(convId, m)) else m
        }
        cur + (convId to refreshed)
    }

    /** Pinta un mensaje como borrado en local (y en sus responder-a). */
    private fun markDeleted(convId: String, messageId: String) = _activeChatMessages.update { cur ->
        val list = cur[convId] ?: return@update cur
        // The deleted message loses its text, audio, shared post and sticker, and messages that
        // quote it show an empty, deleted quote.
        val updated = list.map { m ->
            when {
                m.id == messageId ->
                    m.copy(
                        content = "",
                        isDeleted = true,
                        audioUrl = "",
                        sharedPost = null,
                        sticker = "",
                    )
                m.replyTo?.id == messageId ->
                    m.copy(replyTo = m.replyTo?.copy(text = "", deleted = true))
                else -> m
            }
        }
        cur + (convId to updated)
    }

    /** Borra un mensaje propio. */
    fun deleteMessage(conversationId: String, msg: ChatMessage) {
        // Only my own messages that are not already deleted can be deleted.
        if (!msg.isFromMe || msg.isDeleted) return
        // The local change is not reverted here when the server call fails.
        markDeleted(conversationId, msg.id)            // borrado optimista
        val client = api ?: return
        if (!isServerId(msg.id)) return                // mensaje aún local, ya quedó
        launchSafe { deleteMessageRemote(client, conversationId, msg) }
    }

    /** Añade un mensaje local ya construido, actualiza la vista previa y lo envía con el cuerpo de [build]. */
    private fun dispatchSpecial(
        conversationId: String,
        local: ChatMessage,
        preview: String,
        build: suspend (ApiClient) -> JSONObject,
    ) {
        // Without a client nothing is added, unlike sendMessage, which shows the text locally
        // regardless.
        val client = api ?: return
        appendMessage(conversationId, local)
        // The conversation moves to the top with a "Yo:" preview and zero unread.
        updateConversation(conversationId, moveToTop = true) {
            it.copy(
                lastMessage = "Yo: $preview",
                timestamp = "Ahora",
                unreadCount = 0,
            )
        }
        // build receives the client so a body can depend on an upload, as sendVoice does.
        launchSafe { dispatchSpecialRemote(client, conversationId, build, local) }
    }

    /** Envía un sticker. */
    fun sendSticker(conversationId: String, emoji: String) {
        // The sticker is both the content and the sticker field, so the preview and the message
        // show the same emoji.
        val local = ChatMessage(
            id = "local_st_${System.currentTimeMillis()}_${localCounter++}",
            senderName = "Yo",
            content = emoji,
            timestamp = formatClock(System.currentTimeMillis()),
            isFromMe = true,
            senderId = myUserId,
            status = "SENDING",
            sticker = emoji,
        )
        dispatchSpecial(conversationId, local, emoji) {
            JSONObject().put("sticker", emoji)
        }
    }

    /** Envía un mensaje de voz. */
    fun sendVoice(conversationId: String, file: File, durationMs: Long) {
        // Duration is stored as whole milliseconds in an Int.
        val local = ChatMessage(
            id = "local_vo_${System.currentTimeMillis()}_${localCounter++}",
            senderName = "Yo",
            content = "\uD83C\uDFA4 Mensaje de voz",
            timestamp = formatClock(System.currentTimeMillis()),
            isFromMe = true,
            senderId = myUserId,
            status = "SENDING",
            audioMs = durationMs.toInt(),
        )
        dispatchSpecial(conversationId, local, "\uD83C\uDFA4 Mensaje de voz") {
            it.uploadVoice(file, durationMs)
        }
    }

    /** Envía una imagen ya subida a /media. */
    fun sendImage(conversationId: String, imageUrl: String) {
        // Content is empty; the image is carried only by imageUrl.
        val local = ChatMessage(
            id = "local_im_${System.currentTimeMillis()}_${localCounter++}",
            senderName = "Yo",
            content = "",
            timestamp = formatClock(System.currentTimeMillis()),
            isFromMe = true,
            senderId = myUserId,
            status = "SENDING",
            imageUrl = imageUrl,
        )
        dispatchSpecial(conversationId, local, "📷 Imagen") {
            JSONObject().put("image_url", imageUrl)
        }
    }

    /** Alterna mi ❤️ en un mensaje: al instante en local; luego queda el mensaje que devuelve el servidor. */
    fun toggleReaction(conversationId: String, message: ChatMessage) {
        // Only messages with a numeric server id can be reacted to, and nothing changes without a
        // client.
        val client = api ?: return
        if (!isServerId(message.id)) return
        val delta = if (message.reactedByMe) -1 else 1
        replaceMessage(conversationId, message.id,
            message.copy(reactedByMe = !message.reactedByMe, reactionCount = (message.reactionCount + delta).coerceAtLeast(0)))
        launchSafe {
            try {
                // The server's message replaces the optimistic one, and applyReceipts then
                // recomputes its ticks.
                replaceMessage(conversationId, message.id, client.post("/messages/${message.id}/reaction").toChatMessage(myUserId))
                applyReceipts(conversationId)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Puts back the message as it was before the toggle and rethrows for reporting.
                replaceMessage(conversationId, message.id, message)
                throw e
            } // revierte
        }
    }

    /** Bloquea a un usuario. */
    fun blockUser(handleWithAt: String) {
        // Only the server request is made; no local list is changed.
        val client = api ?: return
        launchSafe { client.post("/users/${handleWithAt.removePrefix("@")}/block") }
    }

    /** Denuncia una conversación. */
    fun reportConversation(conversationId: String) {
        // Failures are reported; nothing changes locally.
        val client = api ?: return
        launchSafe { client.post("/conversations/$conversationId/report") }
    }

    // --- Identidad y flags expuestos a la UI ------------------------------
    var currentUserName: String? = null
        private set
    /**
     * Read from AppState on every access rather than from the profile flow.
     */
    val currentUserHandle: String? get() = AppState.handle

    // --- StateFlows principales -------------------------------------------
    private val _events = MutableStateFlow<List<ConfirmedEvent>>(emptyList())

    private val _followedGroupIds = MutableStateFlow<Set<String>>(emptySet())

    private val _eventParticipantRoles = MutableStateFlow<Map<String, String?>>(emptyMap())

    /**
     * Replaces the groups and records their ids as the followed set.
     */
    fun setupGroupsSync(groups: List<ConversationItem>) {
        _groups.value = groups
        _followedGroupIds.value = groups.mapTo(mutableSetOf()) { it.id }
    }

    // --- Grupos y DMs -----------------------------------------------------

    fun sendMessage(
        conversationId: String,
        text: String,
        conversationName: String,
        replyTo: ChatMessage?
    ) {
        // Trimmed text is what is shown and sent; whitespace-only text is ignored.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        val localId = "local_msg_${System.currentTimeMillis()}_${localCounter++}"
        // An unknown conversation is treated as direct when building the preview.
        val convIsGroup = conversationById(conversationId)?.isGroup ?: false
        // The quote copies the replied message's id, sender, text and deleted flag at send time.
        val reply = replyTo?.let {
            ReplyRef(
                it.id,
                it.senderName,
                it.content,
                it.isDeleted
            )
        }

        // Shown locally with status SENDING even when there is no client.
        appendMessage(
            conversationId,
            ChatMessage(
                localId,
                "Yo",
                trimmed,
                formatClock(System.currentTimeMillis()),
                true,
                myUserId,
                "SENDING",
                reply
            )
        )
        // Moves the conversation to the top with my preview and zero unread.
        updateConversation(conversationId, moveToTop = true) {
            it.copy(
                lastMessage = previewText(convIsGroup, true, "", trimmed),
                timestamp = "Ahora",
                unreadCount = 0
            )
        }

        val client = api ?: return
        // sendMessageRemote receives the local id so the confirmed message can replace it.
        launchSafe { sendMessageRemote(trimmed, replyTo, client, conversationId, localId) }
    }

    /**
     * Does nothing when the message is no longer in the conversation.
     */
    private fun replaceMessage(
        conversationId: String,
        localId: String,
        real: ChatMessage
    ) {
        _activeChatMessages.update { all ->
            val list = all[conversationId] ?: emptyList()
            val idx = list.indexOfFirst { it.id == localId }
            if (idx < 0) return@update all
            val updated = list.toMutableList().apply { set(idx, real) }
            all + (conversationId to updated)
        }
    }

    /**
     * Ids already present are skipped, so a message appended twice, for example once from a reload
     * and once from the socket, appears once.
     */
    private fun appendMessage(conversationId: String, msg: ChatMessage) {
        _activeChatMessages.update { all ->
            val list = all[conversationId] ?: emptyList()
            if (list.any { it.id == msg.id }) return@update all
            all + (conversationId to (list + msg))
        }
    }

    // --- Tiempo real ------------------------------------------------------

    private fun onIncomingMessage(m: JSONObject) {
        // Conversation id and message come from the frame.
        val convId = m.str("conversation_id")
        val msg = m.toChatMessage(myUserId)
        val conv = conversationById(convId)
        // For a conversation not yet known, the list is refreshed first and the alert is raised
        // afterwards; the message itself is not appended on this path.
        if (conv == null) {
            launchSafe(report = false) {
                refreshConversations()
                conversationById(convId)?.let { alertIncoming(it, msg) }
            }
            return
        }
        alertIncoming(conv, msg)
        val known = _activeChatMessages.value.containsKey(convId)
        // A message is appended only to a conversation that already has loaded messages or is
        // open; others get it on their next load.
        if (known || activeConversationId == convId) appendMessage(convId, msg)
        val openChat = activeConversationId == convId
        updateConversation(convId, moveToTop = true) {
            // A message from someone else in a closed chat adds one unread, for example 3 becomes
            // 4; my own message or an open chat sets it to 0.
            val unread = if (!msg.isFromMe && !openChat) it.unreadCount + 1 else 0
            it.copy(
                lastMessage = previewText(it.isGroup, msg.isFromMe, msg.senderName, msg.content),
                timestamp = msg.timestamp,
                unreadCount = unread
            )
        }
        // Si el chat está abierto, marca leído en el servidor.
        val client = api
        // Marks the open chat read only for messages from others and only with a client.
        if (openChat && !msg.isFromMe && client != null) {
            launchSafe(report = false) {
                client.post("/conversations/$convId/read", JSONObject())
            }
        }
    }

    /**
     * My own messages never raise an alert.
     */
    private fun alertIncoming(conv: ConversationItem, msg: ChatMessage) {
        if (msg.isFromMe) return
        // Do not show system notification if the app is in the foreground and viewing this chat
        if (AppState.isForeground && activeConversationId == conv.id) return

        val title = if (conv.isGroup) conv.name else msg.senderName
        // In groups the text is prefixed with the sender's first word; "First Last" sending "hi"
        // gives "First: hi".
        val text = if (conv.isGroup) "${msg.senderName.substringBefore(' ')}: ${msg.content}" else msg.content
        // The alert id is the numeric conversation id plus 1000000, so "42" gives 1000042 and a
        // non-numeric id gives 1000000.
        onSystemNotification?.invoke((conv.id.toIntOrNull() ?: 0) + 1000000, title, text, "messages")
    }

    private fun handleSocketText(text: String) {
        // Frames that are not valid JSON are ignored.
        val event = try { JSONObject(text) } catch (e: Exception) { return }
        // Unknown frame types are ignored.
        when (event.str("type")) {
            "message" -> event.optJSONObject("message")?.let { onIncomingMessage(it) }
            "presence" -> {
                // Presence changes only direct conversations whose peerId matches.
                val uid = event.str("user_id"); val online = event.optBoolean("online")
                _directs.update { list ->
                    list.map { if (it.peerId == uid) it.copy(isOnline = online) else it }
                }
            }
            "message_deleted" -> {
                // The deletion is shown at once; the conversation list is refreshed so its preview
                // follows.
                markDeleted(event.str("conversation_id"), event.str("message_id"))
                launchSafe(report = false) { refreshConversations() }
            }
            "receipts" -> {
                val cid = event.str("conversation_id")
                // Stores the new receipts and recomputes the ticks of this conversation's
                // messages.
                setReceipts(cid, event.optJSONArray("receipts"))
                applyReceipts(cid)
            }
            "notification" -> {
                event.optJSONObject("notification")?.let { json ->
                    val newNotif = json.toNotification()
                    // The new notification goes first, replacing any entry with the same id.
                    _notifications.update { list ->
                        listOf(newNotif) + list.filter { it.id != newNotif.id }
                    }
                    // Profile-related notifications trigger a quiet profile reload.
                    if (newNotif.targetType == NotificationTargetType.PROFILE) {
                        refreshProfileQuietly()
                    }
                    // EVENT maps to "events", SECURITY_SYSTEM to "security" and every other target
                    // to "social".
                    val notifType = when (newNotif.targetType) {
                        NotificationTargetType.EVENT -> "events"
                        NotificationTargetType.SECURITY_SYSTEM -> "security"
                        else -> "social"
                    }
                    // A non-numeric id gives 0; a numeric id is narrowed from Long to Int.
                    onSystemNotification?.invoke(newNotif.id.toLongOrNull()?.toInt() ?: 0, newNotif.title, newNotif.message, notifType)
                }
            }
            "conversation" -> launchSafe(report = false) { refreshConversations() }
        }
    }

    /**
     * Failures are reported and give null.
     */
    suspend fun openDirectChat(handle: String): ConversationItem? {
        val client = api ?: return null
        return try {
            val json = client.post("/conversations/direct", JSONObject().put("handle", handle.removePrefix("@")))
            val conv = json.toConversationItem(myUserId)
            // The returned conversation is prepended to directs unless one with the same id is
            // already there.
            _directs.update { list -> if (list.any { it.id == conv.id }) list else listOf(conv) + list }
            conv
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { reportError(e); null }
    }

    /**
     * Failures in refreshing conversations or the open chat's messages propagate and stop the
     * rest; feed and stories are reloaded quietly.
     */
    internal suspend fun resync() {
        refreshConversations()
        activeConversationId?.let { loadMessages(it) }
        quietly { loadFeed() }
        quietly { loadStories() }
    }

    /**
     * Creates a named group with the given members (a leading "@" is stripped).
     * Returns the new [ConversationItem], also prepended to the groups list,
     * or null if the API is unconfigured / the call failed.
     */
    suspend fun createGroup(name: String, memberHandles: List<String>): ConversationItem? {
        // Failures are reported and give null.
        val client = api ?: return null
        return try {
            val members = JSONArray()
            memberHandles.forEach { h -> members.put(h.removePrefix("@")) }
            val body = JSONObject().put("name", name).put("members", members)
            val created = client.post("/conversations/group", body).toConversationItem(myUserId)
            _groups.update { listOf(created) + it }
            created
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            reportError(e)
            null
        }
    }

    /** Searches users by name or @handle. Empty when unconfigured or on error. */
    suspend fun searchUsers(query: String): List<AppUser> {
        val client = api ?: return emptyList()
        return try {
            // Encoded as form data, so spaces become "+": "new york" is sent as "new+york".
            val encoded = URLEncoder.encode(query, "UTF-8")
            val obj = client.get("/users/search?q=$encoded")
            obj.mapArray("users") { it.toAppUser() }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Sets the local following flag on the direct conversation with [handleWithAt]. */
    internal fun markFollowing(handleWithAt: String, following: Boolean) {
        // Compares the stored handle with its "@" included.
        _directs.update { list ->
            list.map { if (it.handle == handleWithAt) it.copy(isFollowing = following) else it }
        }
    }

    /**
     * Follows or unfollows @handle. The local flip is immediate; if the call fails
     * the flag is reverted and the error surfaced. [handleWithAt] includes the "@".
     */
    fun setFollowing(handleWithAt: String, follow: Boolean) {
        // The flag flips before the request; without a client it stays flipped locally.
        markFollowing(handleWithAt, follow)
        val client = api ?: return
        val handle = handleWithAt.removePrefix("@")
        val path = "/users/$handle/follow"
        launchSafe { setFollowingRemote(follow, client, path, handleWithAt) }
    }

    /** Updates the local profile's name and handle; blank values keep the current ones. */
    fun setLocalIdentity(fullName: String, handle: String) {
        // Blank values keep the current ones; a handle without "@" gets one, so "abc" becomes
        // "@abc".
        val cur = _userProfile.value
        _userProfile.value = cur.copy(
            fullName = fullName.ifBlank { cur.fullName },
            handle = if (handle.isBlank()) cur.handle else if (handle.startsWith("@")) handle else "@$handle",
        )
    }

    /**
     * Opens the realtime chat link for the signed-in user, then loads every
     * server-backed collection.
     */
    fun startSession(userId: String) {
        // Without a client nothing happens, and myUserId stays as it was.
        val client = api ?: return
        myUserId = userId
        _isBootstrapping.value = true
        // Realtime chat link, created once. On every (re)connect the REST side is
        // resynced so messages sent while disconnected still appear.
        if (chatSocket == null) {
            // On each connect the REST state is resynced; a close with code 401 is reported like
            // an expired session.
            chatSocket = RealtimeSocket(
                client = client.wsClient,
                scope = scope,
                urlProvider = { client.wsUrl("/ws/chat") },
                tokenProvider = { client.token() },
                onMessage = { handleSocketText(it) },
                onConnectedChanged = { up ->
                    _isChatConnected.value = up
                    if (up) launchSafe(false) { resync() }
                },
                onClosed = { code ->
                    // A 401 close is surfaced as an auth error.
                    if (code == 401) reportError(ApiException(401, ""))
                },
            )
        }
        // start is called on every startSession, including when the socket already existed.
        chatSocket?.start()
        // refreshAll reports its own first error; the finally block ends the bootstrapping flag on
        // both success and failure.
        launchSafe(false) {
            try {
                refreshAll()
            } finally {
                _isBootstrapping.value = false
            }
        }
    }

    /**
     * Pull everything a signed-in session needs, one step after another. Failures are reported
     * (the first one wins) but don't abort the rest. Cancellation propagates.
     */
    suspend fun refreshAll() {
        // Steps run in this order, so loadProfile sets myUserId before the converters that need it
        // run.
        val jobs: List<suspend () -> Unit> = listOf(
            { loadProfile() },
            { refreshConversations() },
            { loadEvents() },
            { loadNotifications() },
            { loadSms() },
            { loadMyPosts() },
            { loadFeed() },
            { loadStories() },
            { loadHighlights() },
        )
        // Only the first failure is kept; for example if conversations and events both fail, only
        // the conversations error reaches errors.
        var firstError: Exception? = null
        for (job in jobs) {
            try {
                job()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (firstError == null) {
                    firstError = e
                }
            }
        }
        // Reported once after every step has run.
        firstError?.let { reportError(it) }
    }

    /**
     * Tear down per-user in-memory state and the chat socket on logout.
     */
    fun stopSession() {
        // The socket is stopped and dropped so the next startSession creates a new one.
        chatSocket?.stop()
        chatSocket = null
        closeTicketVault()
        activeConversationId = null
        // Cleared before the flows are reset so later converters do not use the old user's id.
        myUserId = ""

        // Flip the splash gate off so the next sign-in doesn't see a stale `true`.
        _isBootstrapping.value = false
        _isChatConnected.value = false

        // Drop every per-user piece of state.
        _groups.value = emptyList()
        _directs.value = emptyList()
        _activeChatMessages.value = emptyMap()
        _notifications.value = emptyList()
        _confirmedEvents.value = emptyList()
        _sentSmsList.value = emptyList()
        _feedStream.value = emptyList()
        _wips.value = emptyList()
        _stories.value = emptyList()
        _highlights.value = emptyList()
        _postComments.value = emptyMap()
        _receipts.value = emptyMap()
        _viewedProfile.value = null
        // Replaced with a fresh blank profile, which also clears board items.
        _userProfile.value = blankProfile()
    }

    /**
     * Errors propagate; myUserId is overwritten with the id /me returns.
     */
    internal suspend fun loadProfile() {
        val client = api ?: return
        val me = client.get("/me")
        myUserId = me.str("id")
        val cur = _userProfile.value
        // Fields not listed here, such as boardItems, keep their current values; counts pass
        // through formatCount.
        _userProfile.value = cur.copy(
            fullName = me.str("full_name"),
            handle = "@${me.str("handle")}",
            email = me.str("email"),
            isVerified = me.optBoolean("is_verified"),
            verificationTier = VerificationTier.fromApi(me.str("verification_tier")),
            emailVerified = me.optBoolean("email_verified"),
            showOnlineStatus = me.optBoolean("show_online_status"),
            avatarUrl = me.str("avatar_url"),
            bio = me.str("bio"),
            followersCount = formatCount(me.optInt("followers_count")),
            connectionsCount = formatCount(me.optInt("following_count")),
            eventsCount = formatCount(me.optInt("events_count")),
            isPrivate = me.optBoolean("is_private"),
            isCreator = me.optBoolean("is_creator")
        )
    }

    /**
     * Fire-and-forget; failures are not reported.
     */
    internal fun refreshProfileQuietly() { launchSafe(false) { loadProfile() } }

    private fun blankProfile() = UserProfile(
        fullName = "", handle = "",
        isVerified = false,
        avatarUrl = "", bio = "",
        followersCount = "0", connectionsCount = "0", eventsCount = "0",
        highlights = emptyList(), boardItems = emptyList()
    )

    /**
     * Only the handle is trimmed; blank inputs keep the current values, and a handle without "@"
     * gets one.
     */
    fun updateProfile(fullName: String, handle: String, bio: String, avatarUrl: String) {
        val current = _userProfile.value
        val newHandle = handle.trim().ifBlank { current.handle }.let {
            if (it.startsWith("@")) it else "@$it"
        }
        val updated = current.copy(
            fullName = fullName.ifBlank { current.fullName },
            handle = newHandle,
            bio = bio.ifBlank { current.bio },
            avatarUrl = avatarUrl.ifBlank { current.avatarUrl }
        )
        _userProfile.value = updated
        // A local notification is recorded and also sent when a client exists.
        addNotification(
            title = "Perfil Actualizado",
            message = "Tus cambios de identidad y biografía han sido sincronizados en la red Waijep.",
            scope = NotificationScope.SYSTEM,
            targetType = NotificationTargetType.PROFILE
        )
        val client = api ?: return
        // The PATCH failure is reported but the local profile is not reverted.
        launchSafe {
            client.patch("/me", JSONObject().apply {
                // A blank full name is sent as JSON null and the handle is sent without "@".
                put("full_name", updated.fullName.ifBlank { JSONObject.NULL })
                put("handle", updated.handle.removePrefix("@"))
                put("bio", updated.bio.ifBlank { null } ?: JSONObject.NULL)
                put("avatar_url", updated.avatarUrl ?: JSONObject.NULL)
            })
        }
    }

    /**
     * Returns the digest as 64 lowercase hex characters, two per byte.
     */
    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
