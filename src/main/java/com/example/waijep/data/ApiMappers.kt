/*
 * Turns backend JSON objects into the app's model types and formats times, durations and counts as
 * display text. Every mapper reads fields through the null-tolerant helpers str, optNullableDouble
 * and mapArray, so missing or JSON-null fields become empty strings, nulls or empty lists instead
 * of exceptions. Mappers that depend on the current user take myId and compare it with sender or
 * author ids to set ownership flags. Nested objects go through other mappers here: messages and
 * EventDetail use toEventCard, and highlights use toStoryItem. Epoch-millisecond fields become
 * formatted strings, and only a few models also keep the raw value (lastAtMs, createdAt).
 */
package com.example.waijep.data

import android.text.format.DateUtils
import com.example.waijep.model.AppNotification
import com.example.waijep.model.AppUser
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.Comment
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.CreatorRequirement
import com.example.waijep.model.CreatorStatus
import com.example.waijep.model.EventAttendee
import com.example.waijep.model.EventCard
import com.example.waijep.model.EventDetail
import com.example.waijep.model.FeedPost
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.NotificationScope
import com.example.waijep.model.NotificationTargetType
import com.example.waijep.model.ReplyRef
import com.example.waijep.model.SharedPost
import com.example.waijep.model.SmsMessage
import com.example.waijep.model.StoryItem
import com.example.waijep.model.VerificationTier
import com.example.waijep.model.ViewedProfile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ── Helpers de lectura segura ───────────────────────────────────────────────

fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key, "")

/**
 * Gives null when the key is absent or JSON null, so a missing coordinate stays distinguishable
 * from a real 0.0. A value that is present but not numeric still goes through optDouble and comes
 * back as NaN.
 */
fun JSONObject.optNullableDouble(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key) else null

/**
 * A missing key or a non-array value yields an empty list. Elements that are not objects are
 * dropped, so the result can be shorter than the JSON array: [ {a}, 5, {b} ] maps to two items.
 */
fun <T> JSONObject.mapArray(key: String, transform: (JSONObject) -> T): List<T> {
    val arr = optJSONArray(key) ?: return emptyList()
    // optJSONObject returns null for non-object entries, and filterNotNull removes them before
    // transform runs.
    return List(arr.length()) { i -> arr.optJSONObject(i) }
        .filterNotNull()
        .map(transform)
}

// ── Formato de fechas/horas ─────────────────────────────────────────────────

fun formatClock(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * Picks one of three forms by calendar day in the device time zone: today gives "HH:mm", yesterday
 * gives "Ayer", and anything older gives day plus abbreviated month, such as "3 mar".
 */
fun formatListTime(ms: Long): String {
    val then = Calendar.getInstance().apply { timeInMillis = ms }
    val now = Calendar.getInstance()
    return when {
        sameDay(then, now) -> formatClock(ms)
        else -> {
            // Calendar.add carries over into the year, so on 1 January this is 31 December of the
            // previous year, and sameDay also compares the year.
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
            // The month name always uses the Spanish locale, whatever the device language is.
            if (sameDay(then, yesterday)) "Ayer"
            else SimpleDateFormat("d MMM", Locale("es")).format(Date(ms))
        }
    }
}

/**
 * Compares calendar fields rather than elapsed time, so 23:59 and 00:01 on the next day count as
 * different days even though they are two minutes apart.
 */
private fun sameDay(a: Calendar, b: Calendar): Boolean =
    a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

/**
 * The minimum resolution is one minute, so ages below a minute are not shown in seconds. The
 * wording follows the device locale.
 */
fun formatRelative(ms: Long): String =
    DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        .toString()

/**
 * Locale.US forces a dot as the decimal separator, which the replace calls depend on. For example,
 * 1_500 gives "1.5K", while 2_000 gives "2.0K" and is trimmed to "2K".
 */
fun formatCount(n: Int): String = when {
    n >= 1_000_000 -> String.format(Locale.US, "%.1fM", n / 1_000_000.0).replace(".0M", "M")
    n >= 1_000 -> String.format(Locale.US, "%.1fK", n / 1_000.0).replace(".0K", "K")
    else -> n.toString()
}

// ── Mensajes ────────────────────────────────────────────────────────────────

internal fun JSONObject.toChatMessage(myId: String): ChatMessage {
    // This decides both the "Yo" sender label and isFromMe.
    val fromMe = str("sender_id") == myId
    // A deleted message keeps its id, sender and metadata, and only its content is blanked.
    val deleted = optBoolean("deleted")
    val replyJson = optJSONObject("reply_to")
    // Reactions are read as an array of user id strings. The count is the array's length, and
    // reactedByMe is true when any entry equals myId. A missing array gives 0 and false.
    val reactions = optJSONArray("reactions") ?: JSONArray()
    // The timestamp is only the clock time, with no date.
    return ChatMessage(
        id = str("id"),
        senderId = str("sender_id"),
        senderName = if (fromMe) "Yo" else str("sender_name"),
        content = if (deleted) "" else str("body"),
        timestamp = formatClock(optLong("created_at_ms")),
        isFromMe = fromMe,
        replyTo = replyJson?.let {
            // The quoted body is copied as is, even when the quoted message is deleted, and the
            // deleted flag is passed alongside it.
            ReplyRef(it.str("id"), it.str("sender_name"), it.str("body"), it.optBoolean("deleted"))
        },
        isDeleted = deleted,
        event = optJSONObject("event")?.toEventCard(),
        audioUrl = str("audio_url"),
        audioMs = optInt("audio_ms"),
        sticker = str("sticker"),
        sharedPost = optJSONObject("shared_post")?.let {
            // The author handle gets an "@" prefix even when it is empty, which produces just "@".
            SharedPost(
                id = it.str("id"),
                thumbUrl = it.str("thumb_url"),
                isVideo = it.optBoolean("is_video"),
                caption = it.str("caption"),
                authorName = it.str("author_name"),
                authorHandle = "@${it.str("author_handle")}"
            )
        },
        imageUrl = str("image_url"),
        reactionCount = reactions.length(),
        reactedByMe = (0 until reactions.length()).any { reactions.optString(it) == myId }
    )
}

/**
 * The branch order matters. An empty body gives "" even for your own messages, and your own
 * messages get "Yo: " before the group rule applies. Group messages from others show only the
 * sender's first word: ("Ana López", "Hola") gives "Ana: Hola". Direct messages from the peer show
 * the body alone.
 */
fun previewText(isGroup: Boolean, fromMe: Boolean, senderName: String, body: String): String =
    when {
        body.isEmpty() -> ""
        fromMe -> "Yo: $body"
        isGroup -> "${senderName.substringBefore(' ')}: $body"
        else -> body
    }

/**
 * lastAtMs keeps the raw milliseconds because timestamp is display text only. memberCount is null for
 * anything whose type is not exactly "GROUP".
 */
internal fun JSONObject.toConversationItem(myId: String): ConversationItem {
    // The match is case-sensitive, so "group" is not treated as a group.
    val isGroup = str("type") == "GROUP"
    // Without a peer object, the item is offline, has handle "@user", a default bio, is not
    // followed, and has an empty peerId.
    val peer = optJSONObject("peer")
    val lastBody = str("last_message")
    return ConversationItem(
        id = str("id"),
        name = str("name"),
        avatarUrl = str("avatar_url"),
        lastMessage = if (optBoolean("last_deleted")) "🚫 Mensaje eliminado"
        else previewText(isGroup, str("last_sender_id") == myId, str("last_sender_name"), lastBody),
        timestamp = formatListTime(optLong("last_at_ms")),
        unreadCount = optInt("unread_count"),
        isGroup = isGroup,
        isOnline = peer?.optBoolean("online") ?: false,
        memberCount = if (isGroup) optInt("member_count") else null,
        handle = peer?.let { "@${it.str("handle")}" } ?: "@user",
        bio = peer?.str("bio")?.takeIf { it.isNotBlank() }
            ?: "Miembro de Waijep B2B Network.",
        isFollowing = peer?.optBoolean("is_following") ?: false,
        peerId = peer?.str("id") ?: "",
        lastAtMs = optLong("last_at_ms")
    )
}

// ── Usuarios / descubrimiento ───────────────────────────────────────────────

internal fun JSONObject.toAppUser() = AppUser(
    id = str("id"),
    fullName = str("full_name"),
    handle = "@${str("handle")}",
    avatarUrl = str("avatar_url"),
    isVerified = optBoolean("is_verified"),
    bio = str("bio")
)

// ── Notificaciones ──────────────────────────────────────────────────────────

private inline fun <reified E : Enum<E>> enumOr(value: String, default: E): E =
    try {
        // The name must match exactly, including case. An empty or unknown value throws
        // IllegalArgumentException, which is caught so the default is returned.
        enumValueOf<E>(value)
    } catch (e: IllegalArgumentException) {
        default
    }

internal fun JSONObject.toNotification(): AppNotification {
    // A missing or unrecognised target_type becomes SECURITY_SYSTEM.
    val targetType = enumOr(str("target_type"), NotificationTargetType.SECURITY_SYSTEM)
    // A blank target id becomes null, so callers never get an empty-string id.
    val targetId = str("target_id").takeIf { it.isNotBlank() }
    // eventId repeats targetId, but only when the target type is EVENT. Otherwise it is null.
    return AppNotification(
        id = str("id"),
        title = str("title"),
        message = str("message"),
        timestamp = formatRelative(optLong("created_at_ms")),
        isRead = optBoolean("is_read"),
        scope = enumOr(str("scope"), NotificationScope.SYSTEM),
        eventId = if (targetType == NotificationTargetType.EVENT) targetId else null,
        targetType = targetType,
        targetId = targetId,
        kind = str("kind"),
        senderHandle = str("sender_handle")
    )
}

// ── Eventos ─────────────────────────────────────────────────────────────────

internal fun JSONObject.toConfirmedEvent() = ConfirmedEvent(
    id = str("id"),
    title = str("title"),
    dateDay = str("date_day"),
    dateMonth = str("date_month"),
    time = str("time"),
    venue = str("venue"),
    city = str("city"),
    paymentStatusLabel = str("payment_status_label"),
    paymentProgress = optDouble("payment_progress", 1.0).toFloat(),
    ticketId = str("ticket_id"),
    tierName = str("tier_name"),
    seed = str("seed"),
    role = str("role").ifBlank { "ORGANIZER" },
    isHost = optBoolean("is_host"),
    latitude = optNullableDouble("latitude"),
    longitude = optNullableDouble("longitude"),
    distanceKm = optNullableDouble("distance_km")
)

/**
 * Numeric coordinates and distance stay null when absent, so a card without a location is
 * distinguishable from one at 0,0.
 */
internal fun JSONObject.toEventCard() = EventCard(
    id = str("id"),
    title = str("title"),
    dateDay = str("date_day"),
    dateMonth = str("date_month"),
    time = str("time"),
    venue = str("venue"),
    city = str("city"),
    isPrivate = optBoolean("is_private"),
    organizerName = str("organizer_name"),
    attendeeCount = optInt("attendee_count"),
    isHost = optBoolean("is_host"),
    latitude = optNullableDouble("latitude"),
    longitude = optNullableDouble("longitude"),
    distanceKm = optNullableDouble("distance_km")
)

/**
 * A missing organizer is read from an empty object, giving empty fields and the handle "@". A
 * missing event produces a card built from an empty object, with all fields at their defaults.
 * myRole becomes "NONE" when blank.
 */
internal fun JSONObject.toEventDetail(): EventDetail {
    val organizer = optJSONObject("organizer") ?: JSONObject()
    return EventDetail(
        card = optJSONObject("event")?.toEventCard() ?: JSONObject().toEventCard(),
        organizerId = organizer.str("id"),
        organizerHandle = "@${organizer.str("handle")}",
        organizerAvatarUrl = organizer.str("avatar_url"),
        myRole = str("my_role").ifBlank { "NONE" },
        canRsvp = optBoolean("can_rsvp"),
        ticketId = str("ticket_id"),
        attendees = mapArray("attendees") {
            // Attendee entries that are not objects are skipped by mapArray, so checkedInCount
            // comes from the backend field and not from this list.
            EventAttendee(
                userId = it.str("user_id"),
                handle = "@${it.str("handle")}",
                fullName = it.str("full_name"),
                avatarUrl = it.str("avatar_url"),
                checkedIn = it.optBoolean("checked_in")
            )
        },
        checkedInCount = optInt("checked_in_count")
    )
}

// ── SMS ─────────────────────────────────────────────────────────────────────

internal fun JSONObject.toSmsMessage() = SmsMessage(
    id = str("id"),
    recipientPhone = str("phone"),
    recipientName = str("name").ifBlank { "Contacto Telefónico" },
    text = str("text"),
    timestamp = formatListTime(optLong("created_at_ms")),
    status = str("status").ifBlank { "Enviado con éxito" }
)

// ── Media / Feed ────────────────────────────────────────────────────────────

fun formatDuration(totalSeconds: Int): String? {
    // Zero or negative durations give null, so no duration label is produced. Minutes are not
    // split into hours: 125 gives "2:05", and 3725 gives "62:05".
    if (totalSeconds <= 0) return null
    return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
}

// Imagen que la app debe renderizar para un item de media.
// Para video se prioriza thumb_url como cover y, si está vacío, se usa media_url.
// Para foto se usa media_url.
private fun JSONObject.displayImage(): String =
    if (optBoolean("is_video")) {
        str("thumb_url").ifBlank { str("media_url") }
    } else str("media_url")

// videoUrl solo tiene sentido cuando el item es video; para foto es null.
private fun JSONObject.videoOrNull(): String? =
    if (optBoolean("is_video")) str("media_url") else null

/**
 * With the default empty myId no post is marked as own. authorCompany falls back to "Waijep", but
 * place keeps the raw place, which may be empty.
 */
internal fun JSONObject.toFeedPost(myId: String = ""): FeedPost {
    // The place value is read once and used twice: raw for place, and as the source of
    // authorCompany.
    val place = str("place")
    return FeedPost(
        id = str("id"),
        authorName = str("author_name"),
        authorHandle = "@${str("author_handle")}",
        authorCompany = place.ifBlank { "Waijep" },
        authorAvatarUrl = str("author_avatar_url"),
        isVerified = optBoolean("author_verified"),
        verificationTier = VerificationTier.fromApi(str("author_verification_tier")),
        mediaUrl = displayImage(),
        caption = str("caption"),
        timestamp = formatRelative(optLong("created_at_ms")),
        likesCount = optInt("likes_count"),
        commentsCount = optInt("comments_count"),
        isLiked = optBoolean("is_liked"),
        isBookmarked = optBoolean("is_bookmarked"),
        isVideo = optBoolean("is_video"),
        videoDuration = formatDuration(optInt("duration_sec")),
        videoUrl = videoOrNull(),
        place = place,
        isMine = myId.isNotEmpty() && str("author_id") == myId,
        authorId = str("author_id"),
        authorFollowing = optBoolean("author_following")
    )
}

/**
 * title falls back to "Video" or "Foto", while caption keeps the raw caption, which may be
 * empty.
 */
internal fun JSONObject.toGridItem() = GridMediaItem(
    id = str("id"),
    isVideo = optBoolean("is_video"),
    mediaUrl = displayImage(),
    title = str("caption").ifBlank { if (optBoolean("is_video")) "Video" else "Foto" },
    durationText = formatDuration(optInt("duration_sec")),
    likesCount = optInt("likes_count"),
    commentsCount = optInt("comments_count"),
    isLiked = optBoolean("is_liked"),
    caption = str("caption"),
    timestamp = formatRelative(optLong("created_at_ms")),
    videoUrl = videoOrNull()
)

/**
 * mediaUrl is the raw media_url for both photos and videos, while thumbUrl takes the cover chosen
 * by displayImage. createdAt keeps the raw milliseconds next to the formatted timestamp.
 */
internal fun JSONObject.toStoryItem(myId: String) = StoryItem(
    id = str("id"),
    authorId = str("author_id"),
    authorName = str("author_name"),
    authorHandle = "@${str("author_handle")}",
    authorAvatarUrl = str("author_avatar_url"),
    mediaUrl = str("media_url"),
    thumbUrl = displayImage(),
    isVideo = optBoolean("is_video"),
    caption = str("caption"),
    timestamp = formatRelative(optLong("created_at_ms")),
    isViewed = optBoolean("viewed"),
    isMine = str("author_id") == myId,
    likesCount = optInt("likes_count"),
    isLiked = optBoolean("is_liked"),
    createdAt = optLong("created_at_ms")
)

/**
 * Every item is mapped with the same myId, so ownership flags inside a highlight follow the same
 * rule as standalone stories.
 */
internal fun JSONObject.toHighlight(myId: String) = Highlight(
    id = str("id"),
    title = str("title"),
    coverUrl = str("cover_url"),
    items = mapArray("items") { it.toStoryItem(myId) }
)

/**
 * When the author is the current user, authorId is replaced by the literal "current_user" rather
 * than the real id. Callers comparing ids must use that literal.
 */
internal fun JSONObject.toComment(myId: String) = Comment(
    id = str("id"),
    postId = str("post_id"),
    authorId = if (str("author_id") == myId) "current_user" else str("author_id"),
    authorName = str("author_name"),
    authorHandle = "@${str("author_handle")}",
    authorAvatarUrl = str("author_avatar_url"),
    content = str("body"),
    timestamp = formatRelative(optLong("created_at_ms"))
)

/**
 * The profile JSON supplies no posts itself. The list comes from the caller and defaults to empty.
 * followState becomes "NONE" when blank.
 */
internal fun JSONObject.toViewedProfile(previousPosts: List<GridMediaItem> = emptyList()) = ViewedProfile(
    id = str("id"),
    handle = "@${str("handle")}",
    fullName = str("full_name"),
    bio = str("bio"),
    avatarUrl = str("avatar_url"),
    isVerified = optBoolean("is_verified"),
    verificationTier = VerificationTier.fromApi(str("verification_tier")),
    isPrivate = optBoolean("is_private"),
    isCreator = optBoolean("is_creator"),
    followersCount = optInt("followers_count"),
    followingCount = optInt("following_count"),
    eventsCount = optInt("events_count"),
    followState = str("follow_state").ifBlank { "NONE" },
    canView = optBoolean("can_view"),
    // Los posts previos solo se conservan si el backend permite ver el perfil.
    posts = if (optBoolean("can_view")) previousPosts else emptyList()
)

// ── Creación de contenido / Social ──────────────────────────────────────────

internal fun JSONObject.toCreatorStatus() = CreatorStatus(
    isCreator = optBoolean("is_creator"),
    isVerified = optBoolean("is_verified"),
    eligible = optBoolean("eligible"),
    requirements = mapArray("requirements") {
        // met is taken from the backend as is and is not derived from current and target, so it
        // can disagree with them.
        CreatorRequirement(
            label = it.str("label"),
            current = it.optInt("current"),
            target = it.optInt("target"),
            met = it.optBoolean("met")
        )
    }
)
