// Stand-in for the app's backend server (see stubs/README.md): its in-memory state, the records
// it keeps and the JSON shapes the app's mappers (data/ApiMappers.kt) read back.
package com.example.stubs

import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Keeps every record as a mutable object in maps, lists and sets inside one store, and nextId
 * hands out ids from a single counter for all record kinds. Bad tokens and failed lookups throw
 * Http, whose code (401 or 404 here) carries the status. Follows, blocks, reports and join
 * requests are pairs of user ids, while likes, views and tickets live as id sets or maps on the
 * record they belong to. A user may hold several sockets: push sends one serialized frame to every
 * socket of each distinct user id, and connect adds the socket before its presence frame, so
 * online() can already report true, then advances delivered watermarks and sends receipts for each
 * conversation that moved, while disconnect announces presence only when the user's last socket
 * goes. The JSON builders read this state for a given viewer, so fields such as is_liked,
 * follow_state, role and unread_count differ per viewer, and several builders write one value
 * under more than one key.
 */
internal class Http(val code: Int, message: String) : Exception(message)

internal class User(val id: Long, var email: String, var password: String, var fullName: String, var handle: String) {
    var bio = ""
    var avatarUrl = ""
    var isPrivate = false
    var isCreator = false
    var emailVerified = false
    var showOnline = true
}

internal class Post(
    val id: Long, val authorId: Long, val kind: String, val mediaUrl: String, val thumbUrl: String,
    val isVideo: Boolean, val durationSec: Int, val caption: String,
    val lat: Double?, val lng: Double?, val place: String, val createdAt: Long,
) {
    val likes = mutableSetOf<Long>()
    val bookmarks = mutableSetOf<Long>()
    val views = mutableSetOf<Long>()
}

internal class Comment(val id: Long, val postId: Long, val authorId: Long, var body: String, val createdAt: Long)

internal class Highlight(val id: Long, val ownerId: Long, val title: String, val storyIds: MutableList<Long>)

internal class Conv(val id: Long, val type: String, val name: String, val members: MutableSet<Long>, val createdAt: Long) {
    val msgs = mutableListOf<Msg>()
    val delivered = mutableMapOf<Long, Long>()
    val read = mutableMapOf<Long, Long>()
}

internal class Msg(
    val id: Long, val convId: Long, val senderId: Long, var body: String, val createdAt: Long,
    val clientId: String, val replyTo: Long?, val sticker: String, val audioUrl: String, val audioMs: Int,
    val sharedPost: JSONObject?, val imageUrl: String = "",
) {
    var deleted = false
    val reactions = mutableSetOf<Long>()
}

internal class Notif(
    val id: Long, val userId: Long, val title: String, val message: String, val scope: String,
    val targetType: String, val targetId: String, val createdAt: Long, val kind: String, val sender: String,
) {
    var read = false
}

internal class Sms(val id: Long, val userId: Long, val phone: String, val name: String, val text: String, val createdAt: Long)

internal class Event(val id: Long, val organizerId: Long, val isPrivate: Boolean, val createdAt: Long) {
    var title = ""
    var venue = ""
    var city = ""
    var day = ""
    var month = ""
    var time = ""
    var tier = ""
    var lat: Double? = null
    var lng: Double? = null
    val invited = linkedSetOf<Long>()
    val tickets = linkedMapOf<Long, String>()
    val checkedIn = mutableSetOf<Long>()
}

internal class QrToken(val eventId: Long, val userId: Long, val expiresAt: Long)

internal class StoredFile(val mime: String, val bytes: ByteArray)

/** Everything the stand-in knows. Callers hold its monitor while they read or change it. */
internal class StandInStore {
    private var seq = 0L
    fun nextId() = ++seq
    fun now() = System.currentTimeMillis()

    val users = linkedMapOf<Long, User>()
    val tokens = mutableMapOf<String, Long>()
    val follows = mutableSetOf<Pair<Long, Long>>() // follower to followed
    val blocks = mutableSetOf<Pair<Long, Long>>() // blocker to blocked
    val reports = mutableListOf<Pair<Long, Long>>() // reporter to conversation
    val requests = linkedSetOf<Pair<Long, Long>>() // requester to private account
    val posts = linkedMapOf<Long, Post>()
    val comments = mutableListOf<Comment>()
    val highlights = linkedMapOf<Long, Highlight>()
    val convs = linkedMapOf<Long, Conv>()
    val notifs = linkedMapOf<Long, Notif>()
    val sms = mutableListOf<Sms>()
    val events = linkedMapOf<Long, Event>()
    val qrTokens = mutableMapOf<String, QrToken>()
    val files = mutableMapOf<String, StoredFile>()
    val devices = mutableMapOf<String, Long>()
    val resetCodes = mutableMapOf<String, String>()
    val resetTokens = mutableMapOf<String, String>()
    val verifyCodes = mutableMapOf<Long, String>()
    val sockets = mutableMapOf<Long, MutableList<WebSocket>>()

    // ── Lookups ───────────────────────────────────────────────────────────────

    fun auth(token: String?): User =
        tokens[token.orEmpty()]?.let { users[it] } ?: throw Http(401, "Sesión no válida")

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), true) }
    fun userByHandle(handle: String) = users.values.firstOrNull { it.handle.equals(handle.trim().removePrefix("@"), true) }
    fun user(handle: String) = userByHandle(handle) ?: throw Http(404, "Usuario no encontrado")
    fun post(id: String) = id.toLongOrNull()?.let { posts[it] } ?: throw Http(404, "Publicación no encontrada")
    fun event(id: String) = id.toLongOrNull()?.let { events[it] } ?: throw Http(404, "Evento no encontrado")

    fun isFollowing(a: Long, b: Long) = (a to b) in follows
    fun canView(viewer: User, author: User) = viewer.id == author.id || !author.isPrivate || isFollowing(viewer.id, author.id)
    fun storyLive(p: Post) = p.createdAt > now() - 24 * 3600 * 1000L
    fun online(u: User) = u.showOnline && !sockets[u.id].isNullOrEmpty()
    fun code6() = (100000 + java.security.SecureRandom().nextInt(900000)).toString()

    fun role(e: Event, u: User) = when {
        e.organizerId == u.id -> "ORGANIZER"
        u.id in e.tickets -> "GOING"
        u.id in e.invited -> "INVITED"
        else -> "NONE"
    }
    fun canSeeEvent(e: Event, u: User) = !e.isPrivate || role(e, u) != "NONE"

    // ── Realtime fan-out ──────────────────────────────────────────────────────

    fun push(userIds: Collection<Long>, frame: JSONObject) {
        val text = frame.toString()
        userIds.toSet().forEach { id -> sockets[id]?.forEach { it.send(text) } }
    }

    fun notify(
        userId: Long, title: String, message: String, targetType: String, targetId: String,
        scope: String = "SYSTEM", kind: String = "", sender: String = "",
    ): Notif {
        val n = Notif(nextId(), userId, title, message, scope, targetType, targetId, now(), kind, sender)
        notifs[n.id] = n
        push(listOf(userId), JSONObject().put("type", "notification").put("notification", notifJson(n)))
        return n
    }

    fun presence(u: User) {
        val peers = convs.values.filter { it.type == "DIRECT" && u.id in it.members }.flatMap { it.members } - u.id
        push(peers, JSONObject().put("type", "presence").put("user_id", u.id).put("online", online(u)))
    }

    fun pushReceipts(c: Conv) = push(c.members, JSONObject().put("type", "receipts").put("conversation_id", c.id).put("receipts", receipts(c)))

    /** Moves [userId]'s delivered watermark in [c] to its newest message; true when it moved. */
    fun deliver(c: Conv, userId: Long): Boolean {
        val last = c.msgs.lastOrNull()?.id ?: return false
        if ((c.delivered[userId] ?: 0) >= last) return false
        c.delivered[userId] = last
        return true
    }

    fun connect(u: User, ws: WebSocket) {
        val first = sockets[u.id].isNullOrEmpty()
        sockets.getOrPut(u.id) { mutableListOf() } += ws
        if (first) presence(u)
        convs.values.filter { u.id in it.members && deliver(it, u.id) }.forEach { pushReceipts(it) }
    }

    fun disconnect(u: User, ws: WebSocket) {
        val list = sockets[u.id] ?: return
        if (!list.remove(ws)) return
        if (list.isEmpty()) {
            sockets.remove(u.id)
            presence(u)
        }
    }

    // ── JSON shapes ───────────────────────────────────────────────────────────

    fun userJson(u: User): JSONObject = JSONObject()
        .put("id", u.id).put("full_name", u.fullName).put("handle", u.handle)
        .put("avatar_url", u.avatarUrl).put("is_verified", false).put("bio", u.bio)

    fun users(list: Iterable<User>) = JSONObject().put("users", JSONArray(list.map { userJson(it) }))

    fun followersOf(u: User) = follows.filter { it.second == u.id }.mapNotNull { users[it.first] }
    fun followingOf(u: User) = follows.filter { it.first == u.id }.mapNotNull { users[it.second] }

    private fun counts(u: User, o: JSONObject) = o
        .put("followers_count", followersOf(u).size).put("following_count", followingOf(u).size)
        .put("events_count", events.values.count { it.organizerId == u.id })
        .put("is_private", u.isPrivate).put("is_creator", u.isCreator)
        .put("verification_tier", "NONE")

    fun meJson(u: User): JSONObject = counts(u, userJson(u))
        .put("email", u.email).put("email_verified", u.emailVerified).put("show_online_status", u.showOnline)

    fun followState(viewer: User, u: User) = when {
        isFollowing(viewer.id, u.id) -> "FOLLOWING"
        (viewer.id to u.id) in requests -> "REQUESTED"
        else -> "NONE"
    }

    /** The union of what the live profile loader and the ViewedProfile mapper read. */
    fun profileJson(u: User, viewer: User): JSONObject {
        val state = followState(viewer, u)
        val o = counts(u, userJson(u))
        return o.put("nick", u.fullName).put("creator", u.isCreator).put("is_online", online(u))
            .put("followers", o.getInt("followers_count")).put("following", o.getInt("following_count"))
            .put("total_likes", posts.values.filter { it.authorId == u.id }.sumOf { it.likes.size })
            .put("follow_state", state).put("follow_status", state).put("status", state)
            .put("is_me", u.id == viewer.id).put("can_view", canView(viewer, u))
    }

    fun postJson(p: Post, v: User): JSONObject {
        val a = users.getValue(p.authorId)
        return JSONObject().put("id", p.id).put("kind", p.kind)
            .put("author_id", a.id).put("author_name", a.fullName).put("author_handle", a.handle)
            .put("author_avatar_url", a.avatarUrl).put("author_verified", false)
            .put("author_verification_tier", "NONE").put("author_following", isFollowing(v.id, a.id))
            .put("media_url", p.mediaUrl).put("thumb_url", p.thumbUrl).put("is_video", p.isVideo)
            .put("duration_sec", p.durationSec).put("caption", p.caption).put("place", p.place)
            .put("lat", p.lat).put("lng", p.lng).put("created_at_ms", p.createdAt)
            .put("viewed", v.id in p.views).also { countsJson(p, v, it) }
    }

    fun countsJson(p: Post, v: User, o: JSONObject = JSONObject()): JSONObject = o
        .put("likes_count", p.likes.size).put("comments_count", comments.count { it.postId == p.id })
        .put("is_liked", v.id in p.likes).put("is_bookmarked", v.id in p.bookmarks)

    fun postsJson(list: List<Post>, v: User) = JSONObject().put("posts", JSONArray(list.map { postJson(it, v) }))

    fun commentJson(c: Comment): JSONObject {
        val a = users.getValue(c.authorId)
        return JSONObject().put("id", c.id).put("post_id", c.postId).put("author_id", a.id)
            .put("author_name", a.fullName).put("author_handle", a.handle).put("author_avatar_url", a.avatarUrl)
            .put("body", c.body).put("text", c.body).put("created_at_ms", c.createdAt)
    }

    fun highlightJson(h: Highlight, v: User): JSONObject {
        val items = h.storyIds.mapNotNull { posts[it] }
        return JSONObject().put("id", h.id).put("title", h.title)
            .put("cover_url", items.firstOrNull()?.let { it.thumbUrl.ifBlank { it.mediaUrl } } ?: "")
            .put("items", JSONArray(items.map { postJson(it, v) }))
    }

    fun highlightsJson(owner: User, v: User) =
        JSONObject().put("highlights", JSONArray(highlights.values.filter { it.ownerId == owner.id }.map { highlightJson(it, v) }))

    /** Preview text of a message in the conversation list. */
    fun summary(m: Msg) = when {
        m.sticker.isNotBlank() -> m.sticker
        m.audioUrl.isNotBlank() -> "\uD83C\uDFA4 Mensaje de voz"
        m.sharedPost != null -> "📎 Publicación compartida"
        m.imageUrl.isNotBlank() -> "📷 Imagen"
        else -> m.body
    }

    fun msgJson(m: Msg): JSONObject {
        val sender = users.getValue(m.senderId)
        val o = JSONObject().put("id", m.id).put("conversation_id", m.convId).put("client_id", m.clientId)
            .put("sender_id", sender.id).put("sender_name", sender.fullName)
            .put("body", if (m.deleted) "" else m.body).put("deleted", m.deleted).put("created_at_ms", m.createdAt)
            .put("sticker", m.sticker).put("audio_url", m.audioUrl).put("audio_ms", m.audioMs)
            .put("shared_post", m.sharedPost).put("image_url", m.imageUrl).put("reactions", JSONArray(m.reactions))
        val quoted = m.replyTo?.let { id -> convs[m.convId]?.msgs?.firstOrNull { it.id == id } }
        if (quoted != null) o.put("reply_to", JSONObject().put("id", quoted.id)
            .put("sender_name", users.getValue(quoted.senderId).fullName)
            .put("body", if (quoted.deleted) "" else summary(quoted)).put("deleted", quoted.deleted))
        return o
    }

    fun receipts(c: Conv) = JSONArray(c.members.map {
        JSONObject().put("user_id", it).put("delivered", c.delivered[it] ?: 0L).put("read", c.read[it] ?: 0L)
    })

    fun convJson(c: Conv, v: User): JSONObject {
        val last = c.msgs.lastOrNull()
        val lastSender = last?.let { users.getValue(it.senderId) }
        val readTo = c.read[v.id] ?: 0L
        val o = JSONObject().put("id", c.id).put("type", c.type).put("member_count", c.members.size)
            .put("last_message", last?.takeIf { !it.deleted }?.let { summary(it) } ?: "")
            .put("last_deleted", last?.deleted ?: false)
            .put("last_sender_id", lastSender?.id?.toString() ?: "").put("last_sender_name", lastSender?.fullName ?: "")
            .put("last_at_ms", last?.createdAt ?: c.createdAt)
            .put("unread_count", c.msgs.count { it.id > readTo && it.senderId != v.id && !it.deleted })
        val peer = if (c.type == "DIRECT") c.members.firstOrNull { it != v.id }?.let { users[it] } else null
        if (peer == null) return o.put("name", c.name).put("avatar_url", "")
        return o.put("name", peer.fullName).put("avatar_url", peer.avatarUrl).put("peer", JSONObject()
            .put("id", peer.id.toString()).put("handle", peer.handle).put("bio", peer.bio)
            .put("online", online(peer)).put("is_following", isFollowing(v.id, peer.id)))
    }

    fun notifJson(n: Notif): JSONObject = JSONObject().put("id", n.id).put("title", n.title)
        .put("message", n.message).put("created_at_ms", n.createdAt).put("is_read", n.read)
        .put("scope", n.scope).put("target_type", n.targetType).put("target_id", n.targetId)
        .put("kind", n.kind).put("sender_handle", n.sender)

    fun smsJson(s: Sms): JSONObject = JSONObject().put("id", s.id).put("phone", s.phone).put("name", s.name)
        .put("text", s.text).put("created_at_ms", s.createdAt).put("status", "Enviado con éxito")

    /** The union of the ConfirmedEvent and EventCard shapes, seen by [v]. */
    fun eventJson(e: Event, v: User, lat: Double? = null, lng: Double? = null): JSONObject {
        val role = role(e, v)
        val label = when (role) {
            "ORGANIZER" -> "Organizador"
            "GOING" -> "Entrada confirmada"
            "INVITED" -> "Invitación pendiente"
            else -> ""
        }
        val distance = if (lat != null && lng != null && e.lat != null && e.lng != null) km(lat, lng, e.lat!!, e.lng!!) else null
        return JSONObject().put("id", e.id).put("title", e.title).put("date_day", e.day)
            .put("date_month", e.month).put("time", e.time).put("venue", e.venue).put("city", e.city)
            .put("tier_name", e.tier).put("is_private", e.isPrivate)
            .put("organizer_name", users.getValue(e.organizerId).fullName).put("attendee_count", e.tickets.size)
            .put("is_host", role == "ORGANIZER").put("role", role).put("ticket_id", e.tickets[v.id] ?: "")
            .put("payment_status_label", label).put("payment_progress", 1.0).put("seed", e.id.toString())
            .put("latitude", e.lat).put("longitude", e.lng).put("distance_km", distance)
    }

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return Math.round(2 * 6371.0 * asin(sqrt(h)) * 10) / 10.0
    }
}
