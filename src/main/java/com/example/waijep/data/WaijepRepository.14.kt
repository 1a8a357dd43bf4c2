package com.example.waijep.data

import com.example.waijep.model.AppNotification
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.Comment
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.SmsMessage
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import com.example.waijep.model.ViewedProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class WaijepRepository {
    private var activeConversationId: String? = null
    private var chatSocket: RealtimeSocket? = null
    private val _isChatConnected = MutableStateFlow(false)
    private val _isBootstrapping = MutableStateFlow(false)
    internal var myUserId: String = ""
    private val _feedStream = MutableStateFlow<List<FeedStreamItem>>(emptyList())
    private val _stories = MutableStateFlow<List<StoryGroup>>(emptyList())
    private val _postComments = MutableStateFlow<Map<String, List<Comment>>>(emptyMap())
    private val _wips = MutableStateFlow<List<FeedPost>>(emptyList())
    private val _highlights = MutableStateFlow<List<Highlight>>(emptyList())
    private val _viewedProfile = MutableStateFlow<ViewedProfile?>(null)
    private val _confirmedEvents = MutableStateFlow<List<ConfirmedEvent>>(emptyList())
    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    private val _sentSmsList = MutableStateFlow<List<SmsMessage>>(emptyList())
    private val _groups = MutableStateFlow<List<ConversationItem>>(emptyList())
    private val _directs = MutableStateFlow<List<ConversationItem>>(emptyList())
    private val _activeChatMessages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
    private val _receipts = MutableStateFlow<Map<String, List<Receipt>>>(emptyMap())
    private val _userProfile = MutableStateFlow<UserProfile>(blankProfile())

    /**
     * Pull everything a signed-in session needs, one step after another. Failures are reported
     * (the first one wins) but don't abort the rest. Cancellation propagates.
     */
    suspend fun refreshAll() {
        // Jobs run one at a time in this listed order. A failing job does not skip the ones after
        // it.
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
        var firstError: Exception? = null
        for (job in jobs) {
            try {
                job()
            } catch (e: CancellationException) {
                // Rethrow cancellation before the general catch below. It is an Exception subclass
                // and would otherwise be swallowed as a job failure, so the remaining loads would
                // keep running after the coroutine was cancelled.
                throw e
            } catch (e: Exception) {
                // Only the first failure is kept, and later ones are dropped silently.
                if (firstError == null) {
                    firstError = e
                }
            }
        }
        // Runs after every job has had its turn, and at most once per refresh. Nothing is reported
        // when all jobs succeed.
        firstError?.let { reportError(it) }
    }

    /**
     * Tear down per-user in-memory state and the chat socket on logout.
     */
    fun stopSession() {
        // Stop the socket before dropping the reference, so no running socket is left unreachable.
        chatSocket?.stop()
        chatSocket = null
        closeTicketVault()
        activeConversationId = null
        myUserId = ""

        // Flip the splash gate off so the next sign-in doesn't see a stale `true`.
        _isBootstrapping.value = false
        // The socket was just stopped, so the connection flag must not stay `true`.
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
        // The profile flow is non-null, so it is reset to a blank profile rather than null.
        _userProfile.value = blankProfile()
    }

}
