package com.example.waijep.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.TestUser
import com.example.waijep.model.CreateEventDraft
import com.example.waijep.model.FeedStreamItem
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaijepRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val backend = TestBackend()
    private val ana = backend.register("ana")
    private val bea = backend.register("bea")
    /**
     * ApiClient reads the same preferences that backend.signIn writes, so start() decides which
     * user's token it sends.
     */
    private val api = ApiClient(AuthPreferenceManager(ctx), ctx.cacheDir)
    private val repo = WaijepRepository(api)

    @After
    fun tearDown() {
        repo.stopSession()
        backend.shutdown()
    }

    /**
     * The session is saved before startSession is called, and the helper returns only after
     * isBootstrapping turns false, so later assertions see bootstrapped data.
     */
    private fun start(user: TestUser = ana) {
        backend.signIn(user)
        repo.startSession(user.id)
        repo.isBootstrapping.await { !it }
    }

    /**
     * Blocks until an emission passes check and returns it, throwing TimeoutCancellationException
     * after 10 s.
     */
    private fun <T> Flow<T>.await(check: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(check) } }

    /**
     * Polls every 50 ms for up to 10 s and then fails with IllegalStateException; it is used where
     * the repository's request to the server may still be running.
     */
    private fun eventually(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "no llegó a cumplirse" }; Thread.sleep(50) }
    }

    private fun call(user: TestUser, method: String, path: String, body: JSONObject? = null) =
        backend.call(method, path, body ?: JSONObject().takeIf { method == "POST" }, user)
    private fun post(user: TestUser, kind: String = "POST") =
        call(user, "POST", "/posts", JSONObject().put("kind", kind).put("media_url", "http://x/$kind.jpg")).getString("id")
    private fun list(user: TestUser, path: String, key: String): List<JSONObject> =
        call(user, "GET", path).getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * Throws NoSuchElementException if the post is not in the feed, so inside await it must only
     * be used once the post is known to be there.
     */
    private fun feedPost(id: String) = repo.feedStream.value.filterIsInstance<FeedStreamItem.Post>().first { it.post.id == id }.post
    private fun upload(name: String) = runBlocking {
        val bytes = byteArrayOf(1, 2, 3)
        // Uploads three bytes as a JPEG through the signed-in client and returns the served URL,
        // so a session must already be saved.
        api.upload("/media", listOf(UploadPart("file", name, "image/jpeg", 3L) { bytes.inputStream() })).str("url")
    }
    private fun draft(title: String, private: Boolean, invitees: List<String> = emptyList()) =
        CreateEventDraft(title, "Sala 1", "Lima", "12", "MAY", "20:00", "VIP", private, invitees)
    private fun event(user: TestUser, title: String, invite: TestUser? = null) = call(user, "POST", "/events", JSONObject()
        .put("title", title).put("is_private", invite != null).put("invitees", JSONArray(listOfNotNull(invite?.handle)))).getString("id")

    @Test
    fun bootstrapLoadsEverySignedInCollection() {
        // Seeds every collection before bootstrap: ana follows bea so that bea's post and story
        // reach ana, plus ana's post, a highlight built from a new story, a direct from bea, an
        // invitation and a sent SMS.
        call(ana, "POST", "/users/bea/follow")
        val beaPost = post(bea)
        post(bea, "STORY")
        val mine = post(ana)
        call(ana, "POST", "/me/highlights", JSONObject().put("title", "Viajes").put("story_ids", JSONArray().put(post(ana, "STORY"))))
        val conv = call(bea, "POST", "/conversations/direct", JSONObject().put("handle", "ana")).getString("id")
        call(bea, "POST", "/conversations/$conv/messages", JSONObject().put("body", "hola"))
        event(bea, "Cena", invite = ana)
        call(ana, "POST", "/sms", JSONObject().put("phone", "600").put("text", "hey"))

        start()

        val profile = repo.userProfile.value
        // The one follow gives connectionsCount "1", and the handle gains an "@" prefix.
        assertEquals("@ana" to "1", profile.handle to profile.connectionsCount)
        // Only ana's POST is on her board; her STORY is not.
        assertEquals(listOf(mine), profile.boardItems.map { it.id })
        assertEquals(setOf(beaPost, mine), repo.feedStream.value.map { (it as FeedStreamItem.Post).post.id }.toSet())
        // Ana's own story group is expected first, followed by bea's.
        assertEquals(listOf(true, false), repo.stories.value.map { it.isMine })
        assertEquals("Viajes", repo.highlights.value.single().title)
        // Bea's unread "hola" gives the direct an unreadCount of 1.
        assertEquals("hola" to 1, repo.directs.value.single().let { it.lastMessage to it.unreadCount })
        assertEquals("INVITED", repo.confirmedEvents.value.single().role)
        // The invitation is expected to surface as a notification that carries an eventId.
        assertTrue(repo.notifications.value.any { it.eventId != null })
        assertEquals("600", repo.sentSmsList.value.single().recipientPhone)
    }

    @Test
    fun likeAndBookmarkTakeTheCountsTheServerReturns() {
        val id = post(bea)
        start()
        // Bea likes the post after bootstrap, so ana's local count is 0 while the server's is 1.
        // Ana's toggle can only reach 2 if the repository takes the count the server returns.
        call(bea, "POST", "/posts/$id/like")
        repo.toggleLike(id)
        repo.feedStream.await { feedPost(id).let { it.likesCount == 2 && it.isLiked } }
        repo.toggleBookmark(id)
        // Bookmarking must leave the like count at 2.
        repo.feedStream.await { feedPost(id).let { it.likesCount == 2 && it.isBookmarked } }
        // The bookmark shows before the server has it: wait for the server's answer.
        val until = System.currentTimeMillis() + 10_000
        while (list(ana, "/me/bookmarks", "posts").isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(listOf(id), list(ana, "/me/bookmarks", "posts").map { it.getString("id") })
    }

    @Test
    fun commentsLoadAndANewOneIsSaved() {
        val id = post(bea)
        call(bea, "POST", "/posts/$id/comments", JSONObject().put("body", "hola"))
        start()
        repo.loadComments(id)
        assertEquals("@bea: hola", repo.postComments.await { it[id] != null }[id]!!.single().let { "${it.authorHandle}: ${it.content}" })
        repo.addComment(id, "genial", "", "")
        // Waits until both comments are present and the optimistic one, whose id starts with
        // local_, has been replaced by the saved one.
        val saved = repo.postComments.await { m -> m[id]!!.size == 2 && m[id]!!.none { it.id.startsWith("local_") } }[id]!!.last()
        // The user's own comment carries the author id "current_user".
        assertEquals("current_user" to "genial", saved.authorId to saved.content)
        // The post's commentsCount covers bea's comment plus the new one, giving 2.
        assertEquals(2, feedPost(id).commentsCount)
    }

    @Test
    fun createPostWithAnUploadedImage() {
        start()
        val url = upload("foto.jpg")
        runBlocking { repo.createPost("POST", url, "", false, 0, "Mi foto", null) }
        // The new post is expected first in the feed.
        assertEquals(url to "Mi foto", (repo.feedStream.value.first() as FeedStreamItem.Post).post.let { it.mediaUrl to it.caption })
        assertEquals(url, repo.userProfile.value.boardItems.first().mediaUrl)
        assertEquals(url, list(ana, "/me/posts", "posts").single().getString("media_url"))
    }

    @Test
    fun storiesAreViewedLikedAndDeleted() {
        call(ana, "POST", "/users/bea/follow")
        val hers = post(bea, "STORY")
        start()
        runBlocking { repo.createPost("STORY", "http://x/mia.jpg", "", false, 0, "", null) }
        // Ana's own group comes first, so its single item is the story just created.
        val mine = repo.stories.value.first().items.single().id
        repo.markStoryViewed(hers)
        repo.setStoryLiked(hers, true)
        // Viewing and liking show in bea's story at once, and likesCount goes from 0 to 1.
        assertTrue(repo.stories.value.last().items.single().let { it.isViewed && it.isLiked && it.likesCount == 1 })
        repo.deleteStory(mine)
        // Deleting ana's only story removes her group, leaving just bea's.
        assertEquals(listOf(false), repo.stories.value.map { it.isMine })
        eventually {
            val story = call(ana, "GET", "/posts/$hers")
            // On the server, the view and like are recorded and ana's vault list is empty.
            story.getBoolean("viewed") && story.getBoolean("is_liked") && list(ana, "/me/stories/vault", "posts").isEmpty()
        }
    }

    @Test
    fun highlightIsAddedAndDeleted() {
        val story = post(ana, "STORY")
        start()
        // createHighlight returns true on success.
        assertTrue(runBlocking { repo.createHighlight("Viajes", listOf(story)) })
        val highlight = repo.highlights.value.single()
        assertEquals(story, highlight.items.single().id)
        repo.deleteHighlight(highlight.id)
        // The highlight is gone locally before the server is checked.
        assertTrue(repo.highlights.value.isEmpty())
        eventually { list(ana, "/me/highlights", "highlights").isEmpty() }
    }

    @Test
    fun openedProfilesAreFollowedPublicAtOncePrivateAfterApproval() {
        post(bea)
        val carla = backend.register("carla")
        call(carla, "PUT", "/me/settings", JSONObject().put("is_private", true))
        start()
        // Handles are accepted with or without the leading "@"; bea is public, so canView is true
        // and her one post is loaded.
        repo.openUserProfile("@bea")
        val profile = repo.viewedProfile.await { it?.loading == false }!!
        assertEquals(Triple("Bea", true, 1), Triple(profile.fullName, profile.canView, profile.posts.size))
        repo.toggleFollowViewed()
        repo.viewedProfile.await { it?.followState == "FOLLOWING" }

        repo.openUserProfile("carla")
        // Carla made her account private, so canView is false before following; waiting on the
        // handle as well keeps bea's already loaded profile from matching.
        assertFalse(repo.viewedProfile.await { it?.loading == false && it.handle == "@carla" }!!.canView)
        repo.toggleFollowViewed()
        // Following a private account stays REQUESTED until carla accepts.
        repo.viewedProfile.await { it?.followState == "REQUESTED" }
        call(carla, "POST", "/me/follow-requests/ana/accept")
        // Reopening the profile reloads it, so the accepted request now shows as FOLLOWING and
        // canView becomes true.
        repo.openUserProfile("@carla")
        assertTrue(repo.viewedProfile.await { it?.followState == "FOLLOWING" }!!.canView)
    }

    @Test
    fun conversationOpensSendsRepliesReceivesAndDeletes() {
        val conv = call(bea, "POST", "/conversations/direct", JSONObject().put("handle", "ana")).getString("id")
        call(bea, "POST", "/conversations/$conv/messages", JSONObject().put("body", "hola"))
        start()
        // Waits for the realtime connection before opening the chat, so bea's later "bien" can
        // reach it.
        repo.isChatConnected.await { it }
        repo.setActiveConversation(conv)
        val hola = repo.activeChatMessages.await { it[conv] != null }[conv]!!.single()
        // Opening the conversation is expected to mark it read on the server, bringing
        // unread_count to 0.
        eventually { list(ana, "/conversations", "conversations").single().getInt("unread_count") == 0 }

        repo.sendMessage(conv, "qué tal", "Bea", hola)
        // Waits until no local_ placeholder remains, then picks the saved copy of the reply.
        val mine = repo.activeChatMessages.await { m -> m[conv]!!.none { it.id.startsWith("local_") } }[conv]!!
            .single { it.content == "qué tal" }
        // The saved reply still points at the message it answered.
        assertEquals(hola.id, mine.replyTo?.id)
        call(bea, "POST", "/conversations/$conv/messages", JSONObject().put("body", "bien"))
        // Bea's message arrives while the chat is open and is marked as not from ana.
        repo.activeChatMessages.await { m -> m[conv]!!.any { it.content == "bien" && !it.isFromMe } }

        repo.deleteMessage(conv, mine)
        // A deleted message is kept and flagged as deleted at once, not removed.
        assertTrue(repo.activeChatMessages.value[conv]!!.first { it.id == mine.id }.isDeleted)
        eventually { list(bea, "/conversations/$conv/messages", "messages").first { it.getString("id") == mine.id }.getBoolean("deleted") }
        // The list still holds hola, qué tal and the deleted-flagged reply... plus bien, which the
        // test expects to total 3 entries: hola, qué tal and bien.
        assertEquals(3, repo.activeChatMessages.value[conv]!!.size)
    }

    @Test
    fun stickerSharedPostAndVoiceAreSent() {
        val shared = post(bea)
        val conv = call(bea, "POST", "/conversations/direct", JSONObject().put("handle", "ana")).getString("id")
        start()
        repo.setActiveConversation(conv)
        val voice = File(ctx.cacheDir, "voz.m4a").apply { writeBytes(byteArrayOf(1, 2)) }
        repo.sendSticker(conv, "😀")
        repo.sendSharedPost(conv, shared)
        repo.sendVoice(conv, voice, 1500)
        // Each of the three sends adds a message, and the wait lasts until none of them still has
        // a local_ id.
        val sent = repo.activeChatMessages.await { m -> m[conv]?.size == 3 && m[conv]!!.none { it.id.startsWith("local_") } }[conv]!!
        assertEquals("😀", sent.single { it.sticker.isNotEmpty() }.sticker)
        assertEquals(shared, sent.single { it.sharedPost != null }.sharedPost!!.id)
        // The voice message keeps its 1500 ms duration and gets an http URL for the uploaded file.
        assertTrue(sent.single { it.audioMs == 1500 }.audioUrl.startsWith("http"))
        // The local recording is deleted once it has been sent.
        assertFalse(voice.exists())
    }

    @Test
    fun groupIsCreatedAndGainsMembers() {
        val carla = backend.register("carla")
        start()
        val group = runBlocking { repo.createGroup("Equipo", listOf("@bea")) }!!
        // A new group with one invitee counts two members, ana included.
        assertEquals(true to 2, group.isGroup to group.memberCount)
        assertTrue(runBlocking { repo.addGroupMembers(group.id, listOf("@carla")) })
        assertEquals(setOf("@ana", "@bea", "@carla"), runBlocking { repo.loadGroupMembers(group.id) }.map { it.handle }.toSet())
        // Carla, added after the group was created, sees it as her only conversation.
        assertEquals(listOf(group.id), list(carla, "/conversations", "conversations").map { it.getString("id") })
    }

    @Test
    fun eventsAreListedCreatedOpenedAnsweredEditedAndDeleted() {
        val invited = event(bea, "Cena", invite = ana)
        start()
        // setRsvp returns null on success and turns the invitation from INVITED into GOING.
        assertNull(runBlocking { repo.setRsvp(invited, true) })
        assertEquals("GOING", repo.confirmedEvents.value.single { it.id == invited }.role)

        repo.createEvent(draft("Lanzamiento", true, listOf("@bea")))
        // The created event is expected to come first in confirmedEvents.
        val mine = repo.confirmedEvents.await { it.size == 2 }.first()
        assertEquals("Lanzamiento", mine.title)
        // Bea is invited, so she sees both events, with the newer one first.
        assertEquals(listOf(mine.id, invited), list(bea, "/events", "events").map { it.getString("id") })
        val detail = runBlocking { repo.loadEventDetail(mine.id) }!!
        assertEquals("ORGANIZER" to "Lanzamiento", detail.myRole to detail.card.title)
        // editEvent and deleteEvent also return null on success.
        assertNull(runBlocking { repo.editEvent(mine.id, draft("Lanzamiento 2", true)) })
        assertEquals("Lanzamiento 2", repo.confirmedEvents.value.first().title)
        assertNull(runBlocking { repo.deleteEvent(mine.id) })
        assertEquals(listOf(invited), repo.confirmedEvents.value.map { it.id })
    }

    @Test
    fun ticketVaultShowsACountingDownTokenTheHostChecksIn() {
        val id = event(bea, "Concierto")
        // Ana RSVPs through the API before start(), so the event is already her single confirmed
        // event.
        call(ana, "POST", "/events/$id/rsvp")
        start()
        repo.openTicketVault(repo.confirmedEvents.value.single())
        val qr = repo.activeQrToken.await { it != null }!!
        // The expected signature is the SHA-256 of the token code in lowercase hex, with the first
        // 16 characters uppercased.
        val sha = MessageDigest.getInstance("SHA-256").digest(qr.tokenCode.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha.take(16).uppercase(), qr.hashSignature)
        // A fresh token starts at 30 of 30 seconds, and the await below waits for the countdown to
        // reach 29.
        assertEquals(30 to 30, qr.remainingSeconds to qr.totalSeconds)
        repo.activeQrToken.await { it?.remainingSeconds == 29 }
        repo.closeTicketVault()

        // Switches the saved session to bea, the host, without restarting the repository, so the
        // check-in is made with bea's token.
        backend.signIn(bea)
        val (guest, error) = runBlocking { repo.verifyEventCheckin(id, qr.tokenCode) }
        // The result pairs the checked-in guest with an error message, and the error is null on
        // success.
        assertEquals("@ana" to null, guest?.handle to error)
    }

    @Test
    fun notificationsAreReadOneByOneAllAndCleared() {
        call(bea, "POST", "/users/ana/follow")
        // This gives ana both a follow notification and an invitation notification.
        event(bea, "Cena", invite = ana)
        start()
        val first = repo.notifications.value.first()
        repo.markNotificationAsRead(first.id)
        eventually { list(ana, "/notifications", "notifications").single { it.getString("id") == first.id }.getBoolean("is_read") }
        repo.markAllNotificationsAsRead()
        eventually { list(ana, "/notifications", "notifications").all { it.getBoolean("is_read") } }
        repo.clearAllNotifications()
        // Clearing empties the local list at once, and the server catches up afterwards.
        assertTrue(repo.notifications.value.isEmpty())
        eventually { list(ana, "/notifications", "notifications").isEmpty() }
    }

    @Test
    fun sentSmsIsRecorded() {
        start()
        repo.recordSentSms("600111222", "Bea", "hola")
        // Waits until the single local entry carries the id the server assigned; while the server
        // has none, singleOrNull gives null and the check keeps failing.
        repo.sentSmsList.await { it.single().id == list(ana, "/sms", "sms").singleOrNull()?.getString("id") }
        assertEquals("600111222", repo.sentSmsList.value.single().recipientPhone)
        // Recording an SMS also adds a notification titled "SMS Enviado…", which eventually gets a
        // server id instead of a local_ one.
        repo.notifications.await { n -> n.any { it.title.startsWith("SMS Enviado") && !it.id.startsWith("local_") } }
    }

    @Test
    fun profileIsUpdatedWithAnAvatar() {
        start()
        val url = upload("avatar.jpg")
        runBlocking { repo.setAvatarUrl(url) }
        assertEquals(url, repo.userProfile.value.avatarUrl)
        repo.updateProfile("Ana Nueva", "ana", "Hola", url)
        eventually { call(ana, "GET", "/me").let { it.getString("full_name") == "Ana Nueva" && it.getString("bio") == "Hola" } }
        // After updateProfile the handle keeps its "@" prefix and the avatar stays the uploaded
        // URL.
        assertEquals("@ana" to url, repo.userProfile.value.let { it.handle to it.avatarUrl })
    }

    @Test
    fun anExpiredSessionIsSignalled() = runBlocking {
        // UNDISPATCHED starts collecting sessionExpired before start() runs, so a signal sent
        // during bootstrap is not missed.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { repo.sessionExpired.first() } }
        start(ana.copy(token = "caducado"))
        expired.await()
    }

    @Test
    fun aServerErrorReachesTheErrorsFlowWithItsMessage() = runBlocking {
        start()
        val error = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { repo.errors.first() } }
        // For an empty title, errors is expected to emit exactly this message.
        repo.createEvent(draft("", false))
        assertEquals("El evento necesita un título", error.await())
    }

    @Test
    fun aFailedLikeIsRolledBack() {
        val id = post(bea)
        start()
        // The post is deleted on the server, so ana's like request fails.
        call(bea, "DELETE", "/posts/$id")
        repo.toggleLike(id)
        repo.feedStream.await { !feedPost(id).isLiked }
        // After the rollback the like count is back at 0.
        assertEquals(0, feedPost(id).likesCount)
    }
}
