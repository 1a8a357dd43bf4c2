// Stand-in for the app's backend server (see stubs/README.md): every REST call the app makes,
// served under <endpoint>/api/v1 from the in-memory StandInStore.
package com.example.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** One file part or form field of a multipart request. */
internal class Part(val name: String, val filename: String, val mime: String, val bytes: ByteArray)

/** One REST request, its path already cut after /api/v1. */
internal class Call(
    val method: String, private val path: List<String>, private val query: (String) -> String?,
    val body: JSONObject, val parts: List<Part>, val token: String?, val base: String,
) {
    var p: List<String> = emptyList()

    /** True when this call is [m] on [pattern], where `*` takes any one segment into [p]. */
    fun on(m: String, pattern: String): Boolean {
        val pat = pattern.split('/')
        if (m != method || pat.size != path.size) return false
        val got = mutableListOf<String>()
        for (i in pat.indices) if (pat[i] == "*") got += path[i] else if (pat[i] != path[i]) return false
        p = got
        return true
    }

    fun q(name: String) = query(name)
    /** A body string, or null when absent or JSON null. */
    fun str(key: String): String? = if (body.isNull(key)) null else body.optString(key)
    fun text(key: String) = str(key)?.trim().orEmpty()
    fun strings(key: String): List<String> {
        val a = body.optJSONArray(key) ?: return emptyList()
        return List(a.length()) { a.optString(it) }
    }
    fun double(key: String): Double? = if (body.isNull(key)) null else body.optDouble(key).takeUnless { it.isNaN() }
}

private val OK get() = JSONObject()

internal fun StandInStore.route(c: Call): JSONObject {
    val me by lazy { auth(c.token) }
    return when {
        // ── Auth ──────────────────────────────────────────────────────────────
        c.on("POST", "auth/register") -> {
            val email = c.text("email")
            val handle = c.text("handle").removePrefix("@")
            if (!email.contains('@')) throw Http(400, "Correo no válido")
            if (userByEmail(email) != null) throw Http(409, "Ese correo ya está registrado")
            if (!handle.matches(Regex("[A-Za-z0-9._]{2,30}"))) throw Http(400, "Usuario no válido")
            if (userByHandle(handle) != null) throw Http(409, "Ese usuario ya existe")
            val password = c.str("password").orEmpty()
            checkPassword(password)
            val u = User(nextId(), email, password, c.text("full_name").ifBlank { handle }, handle)
            users[u.id] = u
            session(u)
        }
        c.on("POST", "auth/login") -> {
            val u = userByEmail(c.text("email"))
            if (u == null || u.password != c.str("password")) throw Http(400, "Correo o contraseña incorrectos")
            session(u)
        }
        c.on("POST", "auth/forgot-password") -> {
            val u = userByEmail(c.text("email")) ?: throw Http(404, "No hay ninguna cuenta con ese correo")
            val code = code6()
            resetCodes[u.email.lowercase()] = code
            println("[backend stand-in] correo a ${u.email}: tu código para restablecer la contraseña es $code")
            OK
        }
        c.on("POST", "auth/forgot-password/confirm") -> {
            val key = c.text("email").lowercase()
            if (resetCodes[key] == null || resetCodes[key] != c.text("code")) throw Http(400, "Código incorrecto")
            resetCodes.remove(key)
            val token = UUID.randomUUID().toString()
            resetTokens[key] = token
            JSONObject().put("reset_token", token)
        }
        c.on("POST", "auth/forgot-password/reset") -> {
            val key = c.text("email").lowercase()
            val u = userByEmail(key)
            if (u == null || resetTokens[key] == null || resetTokens[key] != c.str("reset_token")) throw Http(400, "El enlace de restablecimiento no es válido")
            val password = c.str("new_password").orEmpty()
            checkPassword(password)
            resetTokens.remove(key)
            u.password = password
            OK
        }
        c.on("POST", "auth/logout") -> { tokens.remove(c.token.orEmpty()); OK }
        c.on("POST", "auth/push/unregister") -> { devices.remove(c.text("token")); OK }
        c.on("POST", "me/devices/unregister") -> { c.text("token").takeIf { devices[it] == me.id }?.let { devices.remove(it) }; OK }
        c.on("POST", "me/devices") || c.on("POST", "me/devices/register") ||
            c.on("POST", "auth/push/register") || c.on("POST", "auth/push") -> {
            val u = me
            c.text("token").takeIf { it.isNotBlank() }?.let { devices[it] = u.id }
            OK
        }

        // ── Me ────────────────────────────────────────────────────────────────
        c.on("GET", "me") -> meJson(me)
        c.on("PATCH", "me") || c.on("PUT", "me") -> {
            c.str("full_name")?.trim()?.takeIf { it.isNotBlank() }?.let { me.fullName = it }
            c.str("handle")?.trim()?.removePrefix("@")?.takeIf { it.isNotBlank() && it != me.handle }?.let {
                if (!it.matches(Regex("[A-Za-z0-9._]{2,30}"))) throw Http(400, "Usuario no válido")
                if (userByHandle(it).let { o -> o != null && o.id != me.id }) throw Http(409, "Ese usuario ya existe")
                me.handle = it
            }
            c.str("bio")?.let { me.bio = it.trim() }
            c.str("avatar_url")?.let { me.avatarUrl = it.trim() }
            meJson(me)
        }
        c.on("PUT", "me/settings") -> {
            if (c.body.has("is_creator")) {
                val on = c.body.optBoolean("is_creator")
                if (on && !me.isCreator && !creator(me).getBoolean("eligible")) throw Http(403, "Aún no cumples los requisitos de creador")
                me.isCreator = on
            }
            if (c.body.has("is_private")) {
                me.isPrivate = c.body.optBoolean("is_private")
                // A public account has no pending requests: they all become follows.
                if (!me.isPrivate) requests.filter { it.second == me.id }.forEach { acceptRequest(me, it.first) }
            }
            meJson(me)
        }
        c.on("GET", "me/creator") -> creator(me)
        c.on("PUT", "me/online-visibility") -> {
            me.showOnline = c.body.optBoolean("show_online_status", me.showOnline)
            presence(me)
            OK
        }
        c.on("PUT", "me/password") -> {
            if (me.password != c.str("current_password")) throw Http(400, "La contraseña actual no es correcta")
            val password = c.str("new_password").orEmpty()
            checkPassword(password)
            me.password = password
            notify(me.id, "Contraseña cambiada", "La contraseña de tu cuenta se cambió.", "SECURITY_SYSTEM", "", "SECURITY")
            OK
        }
        c.on("POST", "me/verify-email/send") -> {
            if (me.emailVerified) return JSONObject().put("already_verified", true)
            val code = code6()
            verifyCodes[me.id] = code
            println("[backend stand-in] correo a ${me.email}: tu código de verificación es $code")
            JSONObject().put("already_verified", false).put("sent", true)
        }
        c.on("POST", "me/verify-email/confirm") -> {
            if (!me.emailVerified) {
                if (verifyCodes[me.id] == null || verifyCodes[me.id] != c.text("code")) throw Http(400, "Código incorrecto")
                verifyCodes.remove(me.id)
                me.emailVerified = true
            }
            meJson(me)
        }
        c.on("GET", "me/follow-requests") ->
            users(requests.filter { it.second == me.id }.mapNotNull { users[it.first] })
        c.on("POST", "me/follow-requests/*/accept") -> {
            val from = user(c.p[0])
            if ((from.id to me.id) !in requests) throw Http(404, "No hay solicitud de @${from.handle}")
            acceptRequest(me, from.id)
            OK
        }
        c.on("DELETE", "me/follow-requests/*") -> { requests.remove(user(c.p[0]).id to me.id); OK }
        c.on("GET", "me/friends") -> users((followingOf(me) + followersOf(me)).distinct())
        c.on("GET", "me/posts") -> postsJson(posts.values.filter { it.authorId == me.id && it.kind == "POST" }.reversed(), me)
        c.on("GET", "me/likes") -> postsJson(posts.values.filter { me.id in it.likes && it.kind == "POST" && canView(me, users.getValue(it.authorId)) }.reversed(), me)
        c.on("GET", "me/bookmarks") -> postsJson(posts.values.filter { me.id in it.bookmarks && canView(me, users.getValue(it.authorId)) }.reversed(), me)
        c.on("GET", "me/stories/vault") -> postsJson(posts.values.filter { it.authorId == me.id && it.kind == "STORY" }.reversed(), me)
        c.on("GET", "me/highlights") -> highlightsJson(me, me)
        c.on("POST", "me/highlights") -> {
            val title = c.text("title").ifBlank { throw Http(400, "El título es obligatorio") }
            val ids = c.strings("story_ids").mapNotNull { it.toLongOrNull() }
                .filter { posts[it]?.let { p -> p.authorId == me.id && p.kind == "STORY" } == true }
            if (ids.isEmpty()) throw Http(400, "Elige al menos una historia")
            val h = Highlight(nextId(), me.id, title, ids.toMutableList())
            highlights[h.id] = h
            highlightJson(h, me)
        }
        c.on("DELETE", "highlights/*") || c.on("DELETE", "me/highlights/*") -> {
            val h = c.p[0].toLongOrNull()?.let { highlights[it] } ?: throw Http(404, "Destacada no encontrada")
            if (h.ownerId != me.id) throw Http(403, "No es tu destacada")
            highlights.remove(h.id)
            OK
        }

        // ── Users ─────────────────────────────────────────────────────────────
        c.on("GET", "users/search") -> {
            val q = (c.q("q") ?: "").trim().removePrefix("@")
            if (q.isEmpty()) users(emptyList())
            else users(users.values.filter { it.id != me.id && (it.handle.contains(q, true) || it.fullName.contains(q, true)) }.take(30))
        }
        c.on("GET", "users/*") -> profileJson(user(c.p[0]), me)
        c.on("GET", "users/*/posts") -> postsJson(visibleUser(me, c.p[0]).let { u -> posts.values.filter { it.authorId == u.id && it.kind == "POST" }.reversed() }, me)
        c.on("GET", "users/*/highlights") -> highlightsJson(visibleUser(me, c.p[0]), me)
        c.on("GET", "users/*/followers") -> users(followersOf(visibleUser(me, c.p[0])))
        c.on("GET", "users/*/following") -> users(followingOf(visibleUser(me, c.p[0])))
        c.on("GET", "users/*/events") -> {
            val u = user(c.p[0])
            JSONObject().put("events", JSONArray(events.values.filter { it.organizerId == u.id && canSeeEvent(it, me) }.reversed().map { eventJson(it, me) }))
        }
        c.on("POST", "users/*/follow") -> {
            val u = user(c.p[0])
            if (u.id == me.id) throw Http(400, "No puedes seguirte a ti mismo")
            if (!isFollowing(me.id, u.id)) {
                if (!u.isPrivate) {
                    follows += me.id to u.id
                    requests.remove(me.id to u.id)
                    notify(u.id, "Nuevo seguidor", "@${me.handle} empezó a seguirte", "PROFILE", me.handle, kind = "follow", sender = me.handle)
                } else if (requests.add(me.id to u.id)) {
                    notify(u.id, "Solicitud de seguimiento", "@${me.handle} quiere seguirte", "PROFILE", me.handle, kind = "follow_request", sender = me.handle)
                }
            }
            profileJson(u, me)
        }
        c.on("POST", "users/*/block") -> {
            val u = user(c.p[0])
            blocks += me.id to u.id
            follows.removeAll { it == me.id to u.id || it == u.id to me.id }
            OK
        }
        c.on("DELETE", "users/*/follow") -> {
            val u = user(c.p[0])
            follows.remove(me.id to u.id)
            requests.remove(me.id to u.id)
            profileJson(u, me)
        }

        // ── Feed, posts, comments ─────────────────────────────────────────────
        c.on("GET", "feed") -> postsJson(visiblePosts(me).reversed(), me)
        c.on("GET", "wips") -> postsJson(visiblePosts(me).reversed().sortedByDescending { it.isVideo }, me)
        c.on("POST", "posts") -> {
            val kind = c.text("kind").uppercase().ifBlank { "POST" }
            if (kind != "POST" && kind != "STORY") throw Http(400, "Tipo de publicación no válido")
            val media = c.text("media_url").ifBlank { throw Http(400, "Falta el archivo de la publicación") }
            val p = Post(nextId(), me.id, kind, media, c.text("thumb_url"), c.body.optBoolean("is_video"),
                c.body.optInt("duration_sec"), c.text("caption"), c.double("lat"), c.double("lng"), c.text("place"), now())
            posts[p.id] = p
            postJson(p, me)
        }
        c.on("GET", "posts/*") -> postJson(visiblePost(me, c.p[0]), me)
        c.on("DELETE", "posts/*") || c.on("DELETE", "stories/*") -> {
            val p = post(c.p[0])
            if (p.authorId != me.id) throw Http(403, "No es tu publicación")
            posts.remove(p.id)
            comments.removeAll { it.postId == p.id }
            highlights.values.forEach { it.storyIds.remove(p.id) }
            highlights.values.removeAll { it.storyIds.isEmpty() }
            OK
        }
        c.on("POST", "posts/*/like") || c.on("POST", "stories/*/like") -> {
            val p = visiblePost(me, c.p[0])
            if (p.likes.add(me.id) && p.authorId != me.id) {
                val what = if (p.kind == "STORY") "tu historia" else "tu publicación"
                notify(p.authorId, "Nuevo me gusta", "A @${me.handle} le gustó $what", p.kind, p.id.toString(), kind = "like", sender = me.handle)
            }
            countsJson(p, me)
        }
        c.on("DELETE", "posts/*/like") || c.on("DELETE", "stories/*/like") -> {
            val p = visiblePost(me, c.p[0])
            p.likes.remove(me.id)
            countsJson(p, me)
        }
        c.on("POST", "posts/*/bookmark") -> visiblePost(me, c.p[0]).let { it.bookmarks += me.id; countsJson(it, me) }
        c.on("DELETE", "posts/*/bookmark") -> visiblePost(me, c.p[0]).let { it.bookmarks -= me.id; countsJson(it, me) }
        c.on("GET", "posts/*/comments") -> {
            val p = visiblePost(me, c.p[0])
            JSONObject().put("comments", JSONArray(comments.filter { it.postId == p.id }.map { commentJson(it) }))
        }
        c.on("POST", "posts/*/comments") -> {
            val p = visiblePost(me, c.p[0])
            val text = c.text("text").ifBlank { c.text("body") }.ifBlank { throw Http(400, "El comentario está vacío") }
            val cm = Comment(nextId(), p.id, me.id, text, now())
            comments += cm
            if (p.authorId != me.id) notify(p.authorId, "Nuevo comentario", "@${me.handle} comentó: $text", p.kind, p.id.toString(), kind = "comment", sender = me.handle)
            commentJson(cm)
        }
        c.on("PATCH", "posts/*/comments/*") -> {
            val p = visiblePost(me, c.p[0])
            val cm = comments.firstOrNull { it.postId == p.id && it.id.toString() == c.p[1] } ?: throw Http(404, "Comentario no encontrado")
            if (cm.authorId != me.id) throw Http(403, "Solo puedes editar tus comentarios")
            cm.body = c.text("body").ifBlank { c.text("text") }.ifBlank { throw Http(400, "El comentario está vacío") }
            commentJson(cm)
        }

        // ── Stories ───────────────────────────────────────────────────────────
        c.on("GET", "stories") -> postsJson(posts.values.filter {
            it.kind == "STORY" && storyLive(it) && (it.authorId == me.id || isFollowing(me.id, it.authorId))
        }, me)
        c.on("POST", "stories/*/view") -> { visiblePost(me, c.p[0]).views += me.id; OK }

        // ── Conversations and messages ────────────────────────────────────────
        c.on("GET", "conversations") -> JSONObject().put("conversations", JSONArray(
            convs.values.filter { me.id in it.members }.map { convJson(it, me) }.sortedByDescending { it.getLong("last_at_ms") }))
        c.on("POST", "conversations/direct") -> {
            val peer = user(c.text("handle"))
            if (peer.id == me.id) throw Http(400, "No puedes escribirte a ti mismo")
            val conv = convs.values.firstOrNull { it.type == "DIRECT" && it.members == setOf(me.id, peer.id) }
                ?: Conv(nextId(), "DIRECT", "", linkedSetOf(me.id, peer.id), now()).also {
                    convs[it.id] = it
                    push(it.members, JSONObject().put("type", "conversation").put("conversation_id", it.id))
                }
            convJson(conv, me)
        }
        c.on("POST", "conversations/group") -> {
            val name = c.text("name").ifBlank { throw Http(400, "El grupo necesita un nombre") }
            val members = linkedSetOf(me.id).apply { c.strings("members").forEach { add(user(it).id) } }
            val conv = Conv(nextId(), "GROUP", name, members, now())
            convs[conv.id] = conv
            push(members, JSONObject().put("type", "conversation").put("conversation_id", conv.id))
            convJson(conv, me)
        }
        c.on("GET", "conversations/*/messages") -> {
            val conv = member(me, c.p[0])
            if (deliver(conv, me.id)) pushReceipts(conv)
            JSONObject().put("messages", JSONArray(conv.msgs.map { msgJson(it) })).put("receipts", receipts(conv))
        }
        c.on("POST", "conversations/*/messages") -> sendMessage(me, member(me, c.p[0]), c)
        c.on("POST", "conversations/*/read") -> {
            val conv = member(me, c.p[0])
            val last = conv.msgs.lastOrNull()?.id ?: 0L
            if ((conv.read[me.id] ?: 0L) < last) {
                conv.read[me.id] = last
                conv.delivered[me.id] = maxOf(conv.delivered[me.id] ?: 0L, last)
                pushReceipts(conv)
            }
            OK
        }
        c.on("GET", "conversations/*/members") -> users(member(me, c.p[0]).members.mapNotNull { users[it] })
        c.on("POST", "conversations/*/members") -> {
            val conv = member(me, c.p[0])
            if (conv.type != "GROUP") throw Http(400, "Solo los grupos admiten miembros nuevos")
            c.strings("handles").forEach { conv.members += user(it).id }
            push(conv.members, JSONObject().put("type", "conversation").put("conversation_id", conv.id))
            OK
        }
        c.on("DELETE", "conversations/*/members/*") -> {
            val conv = member(me, c.p[0])
            if (conv.type != "GROUP") throw Http(400, "Solo los grupos tienen miembros")
            val gone = user(c.p[1]).id
            push(conv.members.toList(), JSONObject().put("type", "conversation").put("conversation_id", conv.id))
            conv.members -= gone
            OK
        }
        c.on("POST", "conversations/*/report") -> { reports += me.id to member(me, c.p[0]).id; OK }
        c.on("POST", "messages/*/delete") -> deleteMessage(me, null, c.p[0])
        c.on("POST", "messages/*/reaction") -> {
            val m = convs.values.filter { me.id in it.members }.flatMap { it.msgs }
                .firstOrNull { it.id.toString() == c.p[0] && !it.deleted } ?: throw Http(404, "Mensaje no encontrado")
            if (!m.reactions.remove(me.id)) m.reactions += me.id
            msgJson(m)
        }
        c.on("DELETE", "conversations/*/messages/*") -> deleteMessage(me, c.p[0], c.p[1])

        // ── Media ─────────────────────────────────────────────────────────────
        c.on("POST", "media") -> {
            me
            val files = c.parts.filter { it.filename.isNotBlank() || it.mime.isNotBlank() }
            val main = files.firstOrNull { it.name == "file" } ?: files.firstOrNull() ?: throw Http(400, "No se recibió ningún archivo")
            val thumb = files.firstOrNull { it !== main && it.name.startsWith("thumb") } ?: files.firstOrNull { it !== main }
            JSONObject().put("url", store(c, main)).put("thumb_url", thumb?.let { store(c, it) } ?: "")
                .put("is_video", main.mime.startsWith("video/")).put("mime", main.mime)
        }
        c.on("POST", "uploads/voice") -> {
            me
            val file = c.parts.firstOrNull { it.filename.isNotBlank() || it.mime.isNotBlank() } ?: throw Http(400, "No se recibió el audio")
            val field = { k: String -> c.parts.firstOrNull { it.name == k && it.filename.isBlank() }?.bytes?.toString(Charsets.UTF_8) ?: c.q(k) }
            val ms = (field("duration_ms") ?: field("audio_ms") ?: field("duration"))?.trim()?.toLongOrNull() ?: 0L
            val url = store(c, file)
            JSONObject().put("audio_url", url).put("audio_ms", ms.toInt()).put("url", url)
        }

        // ── SMS log ───────────────────────────────────────────────────────────
        c.on("GET", "sms") -> JSONObject().put("sms", JSONArray(sms.filter { it.userId == me.id }.reversed().map { smsJson(it) }))
        c.on("POST", "sms") -> {
            val s = Sms(nextId(), me.id, c.text("phone").ifBlank { throw Http(400, "Falta el teléfono") }, c.text("name"), c.str("text").orEmpty(), now())
            sms += s
            smsJson(s)
        }

        // ── Notifications ─────────────────────────────────────────────────────
        c.on("GET", "notifications") ->
            JSONObject().put("notifications", JSONArray(notifs.values.filter { it.userId == me.id }.reversed().map { notifJson(it) }))
        c.on("POST", "notifications") -> {
            val n = Notif(nextId(), me.id, c.text("title"), c.text("message"), c.text("scope").ifBlank { "SYSTEM" },
                c.text("target_type").ifBlank { "SECURITY_SYSTEM" }, c.text("target_id").ifBlank { c.text("related_event_id") }, now(), "", "")
            notifs[n.id] = n
            notifJson(n)
        }
        c.on("DELETE", "notifications") -> { notifs.values.removeAll { it.userId == me.id }; OK }
        c.on("PATCH", "notifications/*/read") || c.on("POST", "notifications/*/read") -> {
            val n = c.p[0].toLongOrNull()?.let { notifs[it] }?.takeIf { it.userId == me.id } ?: throw Http(404, "Notificación no encontrada")
            n.read = true
            OK
        }
        c.on("POST", "notifications/read-all") -> { notifs.values.filter { it.userId == me.id }.forEach { it.read = true }; OK }
        c.on("POST", "notifications/read") -> {
            val ids = c.strings("ids").mapNotNull { it.toLongOrNull() }.toSet()
            val all = c.body.optBoolean("all")
            notifs.values.filter { it.userId == me.id && (all || it.id in ids) }.forEach { it.read = true }
            OK
        }

        // ── Events ────────────────────────────────────────────────────────────
        c.on("GET", "events") -> {
            val lat = c.q("lat")?.toDoubleOrNull()
            val lng = c.q("lng")?.toDoubleOrNull()
            JSONObject().put("events", JSONArray(events.values.filter { role(it, me) != "NONE" }.reversed().map { eventJson(it, me, lat, lng) }))
        }
        c.on("POST", "events") -> {
            val e = Event(nextId(), me.id, c.body.optBoolean("is_private"), now())
            fill(e, c)
            if (e.title.isBlank()) throw Http(400, "El evento necesita un título")
            val notified = if (e.isPrivate) {
                c.strings("invitees").mapNotNull { userByHandle(it) }.filter { it.id != me.id }.forEach { e.invited += it.id }
                e.invited
            } else followersOf(me).map { it.id }
            events[e.id] = e
            val (title, text) = if (e.isPrivate) "Invitación a evento" to "@${me.handle} te invitó a '${e.title}'"
            else "Nuevo evento" to "@${me.handle} publicó el evento '${e.title}'"
            notified.forEach { notify(it, title, text, "EVENT", e.id.toString(), if (e.isPrivate) "VIP_FRIENDS" else "ALL_FOLLOWERS", "event", me.handle) }
            eventJson(e, me).put("notified_count", notified.size)
        }
        c.on("GET", "events/*") -> {
            val e = visibleEvent(me, c.p[0])
            val org = users.getValue(e.organizerId)
            val role = role(e, me)
            JSONObject().put("event", eventJson(e, me))
                .put("organizer", JSONObject().put("id", org.id).put("handle", org.handle).put("avatar_url", org.avatarUrl))
                .put("my_role", role).put("can_rsvp", role == "INVITED" || (role == "NONE" && !e.isPrivate))
                .put("ticket_id", e.tickets[me.id] ?: "").put("checked_in_count", e.checkedIn.size)
                .put("attendees", JSONArray(e.tickets.keys.mapNotNull { users[it] }.map {
                    JSONObject().put("user_id", it.id).put("handle", it.handle).put("full_name", it.fullName)
                        .put("avatar_url", it.avatarUrl).put("checked_in", it.id in e.checkedIn)
                }))
        }
        c.on("PUT", "events/*") -> {
            val e = hostedEvent(me, c.p[0])
            fill(e, c)
            eventJson(e, me)
        }
        c.on("DELETE", "events/*") -> { events.remove(hostedEvent(me, c.p[0]).id); OK }
        c.on("POST", "events/*/rsvp") -> {
            val e = visibleEvent(me, c.p[0])
            if (e.organizerId == me.id) throw Http(400, "Eres el organizador de este evento")
            if (me.id !in e.tickets) {
                e.tickets[me.id] = "TKT-${e.id}-${nextId()}"
                notify(e.organizerId, "Asistencia confirmada", "@${me.handle} asistirá a '${e.title}'", "EVENT", e.id.toString(), kind = "rsvp", sender = me.handle)
            }
            eventJson(e, me)
        }
        c.on("DELETE", "events/*/rsvp") -> {
            val e = visibleEvent(me, c.p[0])
            e.tickets.remove(me.id)
            e.checkedIn.remove(me.id)
            eventJson(e, me)
        }
        c.on("GET", "events/*/qr-token") -> {
            val e = visibleEvent(me, c.p[0])
            if (me.id !in e.tickets) throw Http(403, "No tienes entrada para este evento")
            qrTokens.values.removeAll { it.expiresAt < now() }
            val token = "WJ-" + UUID.randomUUID().toString().replace("-", "")
            qrTokens[token] = QrToken(e.id, me.id, now() + QR_SECONDS * 1000)
            JSONObject().put("token", token).put("expires_in_sec", QR_SECONDS)
        }
        c.on("POST", "events/*/verify-checkin") -> {
            val e = hostedEvent(me, c.p[0])
            val t = qrTokens[c.text("token")] ?: throw Http(400, "Código QR no válido")
            if (t.expiresAt < now()) throw Http(400, "El código QR ha caducado")
            if (t.eventId != e.id) throw Http(400, "La entrada es de otro evento")
            if (t.userId !in e.tickets) throw Http(400, "La entrada fue cancelada")
            if (t.userId in e.checkedIn) throw Http(409, "Esta entrada ya fue validada")
            qrTokens.remove(c.text("token"))
            e.checkedIn += t.userId
            val u = users.getValue(t.userId)
            notify(u.id, "Entrada validada", "Tu entrada para '${e.title}' fue validada", "EVENT", e.id.toString(), kind = "checkin", sender = me.handle)
            JSONObject().put("user_id", u.id).put("handle", u.handle).put("full_name", u.fullName)
                .put("avatar_url", u.avatarUrl).put("checked_in", true).put("checked_in_count", e.checkedIn.size)
        }
        else -> throw Http(404, "Ruta desconocida: ${c.method}")
    }
}

private const val QR_SECONDS = 30

private fun checkPassword(p: String) {
    if (p.length < 6) throw Http(400, "La contraseña debe tener al menos 6 caracteres")
}

/** Issues a new bearer token; both login shapes the app reads (flat and under "user"). */
private fun StandInStore.session(u: User): JSONObject {
    val token = UUID.randomUUID().toString()
    tokens[token] = u.id
    return JSONObject().put("token", token).put("user_id", u.id).put("full_name", u.fullName)
        .put("handle", u.handle).put("avatar_url", u.avatarUrl).put("email", u.email).put("user", meJson(u))
}

private fun StandInStore.creator(u: User): JSONObject {
    val reqs = listOf(
        Triple("Seguidores", followersOf(u).size, 3),
        Triple("Publicaciones", posts.values.count { it.authorId == u.id && it.kind == "POST" }, 3),
        Triple("Correo verificado", if (u.emailVerified) 1 else 0, 1),
    )
    return JSONObject().put("is_creator", u.isCreator).put("is_verified", false)
        .put("eligible", reqs.all { it.second >= it.third })
        .put("requirements", JSONArray(reqs.map {
            JSONObject().put("label", it.first).put("current", it.second).put("target", it.third).put("met", it.second >= it.third)
        }))
}

private fun StandInStore.acceptRequest(owner: User, requesterId: Long) {
    requests.remove(requesterId to owner.id)
    follows += requesterId to owner.id
    notify(requesterId, "Solicitud aceptada", "@${owner.handle} aceptó tu solicitud de seguimiento", "PROFILE", owner.handle, kind = "follow_accepted", sender = owner.handle)
}

private fun StandInStore.visibleUser(me: User, handle: String) =
    user(handle).also { if (!canView(me, it)) throw Http(403, "Esta cuenta es privada") }

private fun StandInStore.visiblePosts(me: User) =
    posts.values.filter { it.kind == "POST" && canView(me, users.getValue(it.authorId)) }

private fun StandInStore.visiblePost(me: User, id: String) = post(id).also {
    val author = users.getValue(it.authorId)
    if (!canView(me, author) || (it.kind == "STORY" && author.id != me.id && !storyLive(it))) throw Http(404, "Publicación no encontrada")
}

private fun StandInStore.visibleEvent(me: User, id: String) =
    event(id).also { if (!canSeeEvent(it, me)) throw Http(404, "Evento no encontrado") }

private fun StandInStore.hostedEvent(me: User, id: String) =
    visibleEvent(me, id).also { if (it.organizerId != me.id) throw Http(403, "Solo el organizador puede hacer esto") }

private fun fill(e: Event, c: Call) {
    e.title = c.str("title")?.trim() ?: e.title
    e.venue = c.str("venue")?.trim() ?: e.venue
    e.city = c.str("city")?.trim() ?: e.city
    e.day = c.str("date_day")?.trim() ?: e.day
    e.month = c.str("date_month")?.trim() ?: e.month
    e.time = c.str("time")?.trim() ?: e.time
    e.tier = c.str("tier_name")?.trim() ?: e.tier
    c.double("latitude")?.let { e.lat = it }
    c.double("longitude")?.let { e.lng = it }
}

private fun StandInStore.member(me: User, id: String) =
    id.toLongOrNull()?.let { convs[it] }?.takeIf { me.id in it.members } ?: throw Http(404, "Conversación no encontrada")

private fun StandInStore.sendMessage(me: User, conv: Conv, c: Call): JSONObject {
    val text = c.str("content") ?: c.str("body") ?: ""
    val sharedId = c.str("shared_post_id") ?: c.str("post_id")
    val shared = sharedId?.let { visiblePost(me, it) }?.let { p ->
        val a = users.getValue(p.authorId)
        JSONObject().put("id", p.id).put("thumb_url", p.thumbUrl.ifBlank { p.mediaUrl }).put("is_video", p.isVideo)
            .put("caption", p.caption).put("author_name", a.fullName).put("author_handle", a.handle)
    }
    val replyTo = c.str("reply_to_id")?.toLongOrNull()?.takeIf { id -> conv.msgs.any { it.id == id } }
    if (conv.type == "DIRECT" && conv.members.any { (it to me.id) in blocks }) throw Http(403, "No puedes escribir a este usuario")
    val m = Msg(nextId(), conv.id, me.id, text, now(), c.text("client_id"), replyTo, c.text("sticker"),
        c.text("audio_url"), c.body.optInt("audio_ms"), shared, c.text("image_url"))
    if (text.isBlank() && m.sticker.isBlank() && m.audioUrl.isBlank() && shared == null && m.imageUrl.isBlank()) throw Http(400, "El mensaje está vacío")
    conv.msgs += m
    conv.read[me.id] = m.id
    conv.delivered[me.id] = m.id
    conv.members.filter { it != me.id && !sockets[it].isNullOrEmpty() }.forEach { conv.delivered[it] = m.id }
    val json = msgJson(m)
    push(conv.members, JSONObject().put("type", "message").put("message", json))
    pushReceipts(conv)
    return json
}

private fun StandInStore.deleteMessage(me: User, convId: String?, msgId: String): JSONObject {
    val id = msgId.toLongOrNull()
    val conv = convs.values.firstOrNull { cv -> me.id in cv.members && cv.msgs.any { it.id == id } }
        ?.takeIf { convId == null || it.id.toString() == convId } ?: throw Http(404, "Mensaje no encontrado")
    val m = conv.msgs.first { it.id == id }
    if (m.senderId != me.id) throw Http(403, "Solo puedes eliminar tus mensajes")
    m.deleted = true
    m.body = ""
    push(conv.members, JSONObject().put("type", "message_deleted").put("conversation_id", conv.id).put("message_id", m.id))
    return OK
}

/** Keeps an uploaded file and returns its absolute address on this stand-in. */
private fun StandInStore.store(c: Call, part: Part): String {
    val ext = part.filename.substringAfterLast('.', "").filter { it.isLetterOrDigit() }.take(8)
    val name = nextId().toString() + if (ext.isEmpty()) "" else ".$ext"
    files[name] = StoredFile(part.mime.ifBlank { "application/octet-stream" }, part.bytes)
    return "${c.base}/files/$name"
}
