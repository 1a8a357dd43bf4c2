/*
 * Builds the messaging screens: a searchable conversation list, an open chat, and the profile of a
 * chat's contact or group. Conversations, messages and members arrive as parameters, and every
 * change (open, send, react, delete, block, follow, add or remove members) leaves through a
 * callback, so the caller updates the data and these screens redraw from it. RealtimeChatScreen
 * keeps only UI state: the draft, the reply target, the recording and sticker flags, and the
 * scroll position. It hands each message to MessageBubble with per-message callbacks.
 * MessagingListScreen filters its items locally and draws each one with ConversationRow, and
 * fieldColors gives the text fields one shared outlined style.
 */
package com.example.waijep.ui.messaging

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.example.ui.theme.crimsonRed
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxBlack
import com.example.ui.theme.onyxCard
import com.example.ui.theme.onyxCardBorder
import com.example.ui.theme.onyxSurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.model.AppUser
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.ConversationItem
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.rememberMediaPickers
import java.io.File

/**
 * A composable getter, because OutlinedTextFieldDefaults.colors is itself composable; it is
 * rebuilt on each read and shared by the search field and the chat input.
 */
internal val fieldColors
    @Composable get() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = pureWhite, unfocusedTextColor = pureWhite,
        focusedContainerColor = onyxCard, unfocusedContainerColor = onyxCard,
        focusedBorderColor = electricCyan, unfocusedBorderColor = onyxCardBorder
    )

/** Lista de chats (directos y grupos) con búsqueda, no leídos y botón de nuevo chat. */
@Composable
fun MessagingListScreen(
    title: String,
    subtitle: String,
    items: List<ConversationItem>,
    onOpenChat: (ConversationItem) -> Unit,
    onStartNewChat: () -> Unit,
    fabLabel: String
) {
    // Not keyed, so the query survives recomposition of this screen but is lost once the screen
    // leaves composition.
    var query by remember { mutableStateOf("") }
    // The query is trimmed and lowercased once, then matched as a substring of the lowercased
    // name, handle or last message. For example, "  ANA " becomes "ana" and matches a handle
    // "@ana_m". A blank query shows every item unfiltered.
    val q = query.trim().lowercase()
    val shown = if (q.isEmpty()) items else items.filter {
        it.name.lowercase().contains(q) || it.handle.lowercase().contains(q) || it.lastMessage.lowercase().contains(q)
    }

    Column(modifier = Modifier.fillMaxSize().background(onyxBlack).padding(horizontal = 16.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = pureWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = slateGrey, fontSize = 12.sp)
            }
            Button(
                onClick = onStartNewChat,
                colors = ButtonDefaults.buttonColors(containerColor = electricCyan, contentColor = onAccent),
                modifier = Modifier.testTag("new_chat_button")
            ) { Text(fabLabel, fontWeight = FontWeight.SemiBold) }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            leadingIcon = ComposableSingletons.ChatScreens.searchIcon,
            placeholder = ComposableSingletons.ChatScreens.searchPlaceholder,
            modifier = Modifier.fillMaxWidth().testTag("messaging_search"),
            colors = fieldColors
        )
        LazyColumn(modifier = Modifier.fillMaxSize().testTag("messaging_list")) {
            // The hint tests items, not shown, so a search with no matches shows neither the hint
            // nor any row, only the watermark.
            if (items.isEmpty()) item(content = ComposableSingletons.ChatScreens.emptyConversationsHint)
            // Keyed by conversation id; each row's click lambda captures its own conv, so tapping
            // opens that conversation.
            items(shown, key = { it.id }) { conv -> ConversationRow(conv) { onOpenChat(conv) } }
            // The watermark is always the last item, after whatever rows the filter left.
            item(content = ComposableSingletons.ChatScreens.conversationListWatermark)
        }
    }
}

@Composable
private fun ConversationRow(conv: ConversationItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp)
            .testTag("conversation_row_${conv.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            Avatar(url = conv.avatarUrl, name = conv.name, size = 48.dp)
            // Only direct chats show presence; a group has no single peer.
            if (!conv.isGroup && conv.isOnline) {
                // Box stacks its children, so this 12dp cyan dot is drawn over the avatar's
                // bottom-end corner.
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape)
                        .background(electricCyan)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(conv.name, color = pureWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(conv.lastMessage, color = slateGrey, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(conv.timestamp, color = slateGrey, fontSize = 11.sp)
            // The badge appears only for a positive count, and the text is capped: 7 shows "7",
            // while 150 shows "99+".
            if (conv.unreadCount > 0) {
                Text(
                    text = if (conv.unreadCount > 99) "99+" else conv.unreadCount.toString(),
                    color = onAccent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(electricCyan)
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                        .testTag("unread_badge_${conv.id}")
                )
            }
        }
    }
}

/**
 * Chat abierto: mensajes con respuesta, reacción (doble toque), borrado propio (toque largo),
 * stickers, imagen y nota de voz.
 */
@Composable
fun RealtimeChatScreen(
    conversation: ConversationItem,
    messages: List<ChatMessage>,
    onBack: () -> Unit,
    onSendMessage: (text: String, replyTo: ChatMessage?) -> Unit,
    onToggleReaction: (ChatMessage) -> Unit,
    onDeleteMessage: (messageId: String) -> Unit,
    onOpenMedia: (url: String) -> Unit,
    onSendImage: (Uri) -> Unit,
    onSendVoice: (file: File, durationMs: Long) -> Unit,
    onProfileClick: () -> Unit,
    onSendSticker: (String) -> Unit
) {
    val context = LocalContext.current
    // The draft and reply target are keyed on conversation.id, so opening another chat clears
    // both; the recording and sticker flags below are not keyed.
    var text by remember(conversation.id) { mutableStateOf("") }
    var replyTo by remember(conversation.id) { mutableStateOf<ChatMessage?>(null) }
    var recording by remember { mutableStateOf(false) }
    var showStickers by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The pickers are wired to onSendImage, and only pickPhotoOnly is used, by the image button
    // below.
    val pickers = rememberMediaPickers(onPicked = onSendImage)
    // The bar records only with the microphone permission; a refusal leaves the input as it was.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = true
    }

    // A new message scrolls to the bottom; index 0 is the watermark, so the last message is at size.
    LaunchedEffect(conversation.id, messages.size) {
        // The effect reruns only when the conversation or the message count changes, so a change
        // that keeps the count, such as a reaction toggle, leaves the scroll position alone.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size)
    }

    Column(modifier = Modifier.fillMaxSize().background(onyxBlack)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(onyxSurface).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("chat_back"), content = ComposableSingletons.ChatScreens.backIcon)
            Row(
                modifier = Modifier.weight(1f).clickable(onClick = onProfileClick).testTag("chat_header"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(url = conversation.avatarUrl, name = conversation.name, size = 38.dp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(conversation.name, color = pureWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Groups show the member count, with 0 when memberCount is null. A direct chat
                    // shows "En línea" when online and its handle otherwise. Only the online case
                    // is drawn in cyan, matching the presence dot in the list.
                    val status = when {
                        conversation.isGroup -> "${conversation.memberCount ?: 0} participantes"
                        conversation.isOnline -> "En línea"
                        else -> conversation.handle
                    }
                    Text(status, color = if (!conversation.isGroup && conversation.isOnline) electricCyan else slateGrey, fontSize = 12.sp, modifier = Modifier.testTag("chat_status"))
                }
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp).testTag("chat_messages"),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The watermark sits above the first message as item 0, which shifts every message
            // index by one.
            item(content = ComposableSingletons.ChatScreens.chatWatermark)
            // showSender is the group flag, so a direct chat does not repeat the peer's name on
            // each bubble. onReply only sets the local reply target, while reaction and delete go
            // straight to the caller.
            items(messages, key = { it.id }) { message ->
                MessageBubble(
                    message = message,
                    showSender = conversation.isGroup,
                    onReply = { replyTo = message },
                    onToggleReaction = { onToggleReaction(message) },
                    onDelete = { onDeleteMessage(message.id) },
                    onOpenMedia = onOpenMedia
                )
            }
        }

        // The bar is shown while a reply target is set; its close button clears the target without
        // touching the draft text.
        replyTo?.let { r ->
            Row(
                modifier = Modifier.fillMaxWidth().background(onyxSurface).padding(start = 14.dp, end = 4.dp).testTag("reply_bar"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Respondiendo a ${r.senderName}", color = electricCyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(r.content, color = slateGrey, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = { replyTo = null }, content = ComposableSingletons.ChatScreens.cancelReplyIcon)
            }
        }

        // While recording, RecordingBar replaces the whole input row. Cancel and send both end
        // recording, and send resets the flag before passing the file and duration to onSendVoice.
        if (recording) {
            RecordingBar(
                onCancel = { recording = false },
                onSend = { file, durationMs ->
                    recording = false
                    onSendVoice(file, durationMs)
                }
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().background(onyxSurface).padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { showStickers = true }, modifier = Modifier.testTag("sticker_button"), content = ComposableSingletons.ChatScreens.stickerButtonEmoji)
                IconButton(onClick = pickers.pickPhotoOnly, modifier = Modifier.testTag("image_button")) {
                    Icon(Icons.Filled.Image, contentDescription = "Enviar imagen", tint = slateGrey)
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    shape = RoundedCornerShape(20.dp),
                    maxLines = 4,
                    placeholder = ComposableSingletons.ChatScreens.messagePlaceholder,
                    modifier = Modifier.weight(1f).testTag("chat_input"),
                    colors = fieldColors
                )
                Spacer(Modifier.width(6.dp))
                // An empty field offers the voice note; any text turns the button into send.
                IconButton(
                    onClick = {
                        if (text.isBlank()) {
                            // Permission is checked at tap time. If it is already granted,
                            // recording starts at once; otherwise the system request is launched,
                            // and the micPermission callback starts recording only on a grant.
                            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            if (granted) recording = true else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            // Sends the untrimmed text with the current reply target, then clears
                            // both, so the next message is a reply only if one is chosen again.
                            // Whitespace-only text never gets here, because isBlank sends it to
                            // the voice branch.
                            onSendMessage(text, replyTo)
                            text = ""
                            replyTo = null
                        }
                    },
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(electricCyan).testTag("chat_send_button"),
                    content = if (text.isBlank()) ComposableSingletons.ChatScreens.voiceNoteIcon
                    else ComposableSingletons.ChatScreens.sendIcon
                )
            }
        }
    }

    // The sticker sheet sits outside the Column's layout. Picking a sticker closes the sheet
    // before calling onSendSticker; dismissing it only closes it.
    if (showStickers) {
        StickerPickerSheet(
            onPick = { sticker ->
                showStickers = false
                onSendSticker(sticker)
            },
            onDismiss = { showStickers = false }
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    message: ChatMessage,
    showSender: Boolean,
    onReply: () -> Unit,
    onToggleReaction: () -> Unit,
    onDelete: () -> Unit,
    onOpenMedia: (String) -> Unit
) {
    // isMe decides alignment and colors: own messages are end-aligned on cyan with onAccent text,
    // and others are start-aligned on onyxCard with white text.
    val isMe = message.isFromMe
    var menuOpen by remember { mutableStateOf(false) }
    val textColor = if (isMe) onAccent else pureWhite
    // A sticker is shown large and without the bubble background.
    val bare = message.sticker.isNotBlank() && !message.isDeleted

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isMe) Alignment.End else Alignment.Start
    ) {
        Box {
            // Width is capped at 280dp, and a non-deleted sticker takes the screen background
            // instead of a bubble color. combinedClickable has an empty onClick and is there for
            // the double tap, which toggles the reaction, and the long press, which opens the
            // menu.
            Column(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (bare) onyxBlack else if (isMe) electricCyan else onyxCard)
                    // Deleted messages take no reply, reaction or delete.
                    .combinedClickable(
                        enabled = !message.isDeleted,
                        onClick = {},
                        onDoubleClick = onToggleReaction,
                        onLongClick = { menuOpen = true }
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .testTag("message_${message.id}")
            ) {
                // The sender's name appears only on others' messages in a group.
                if (showSender && !isMe) {
                    Text(message.senderName, color = electricCyan, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                // The quoted preview shows the original sender and up to two lines of its text, or
                // the deleted marker if the quoted message was deleted.
                message.replyTo?.let { r ->
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(onyxBlack.copy(alpha = 0.35f))
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text(r.senderName, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(if (r.deleted) "🚫 Mensaje eliminado" else r.text, color = textColor.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.height(4.dp))
                }
                when {
                    // Branch order matters: a deleted message beats every content type, then
                    // sticker, then voice. Only the last branch can combine an image, a shared
                    // post, an event and text in one bubble.
                    message.isDeleted ->
                        Text("🚫 Mensaje eliminado", color = textColor.copy(alpha = 0.7f), fontSize = 14.sp, fontStyle = FontStyle.Italic)
                    message.sticker.isNotBlank() -> Text(message.sticker, fontSize = 48.sp)
                    message.audioUrl.isNotBlank() -> VoiceBubbleContent(message, isMe)
                    else -> {
                        if (message.imageUrl.isNotBlank()) {
                            AsyncImage(
                                model = message.imageUrl,
                                contentDescription = "Imagen",
                                modifier = Modifier.size(200.dp).clip(RoundedCornerShape(10.dp))
                                    .clickable { onOpenMedia(message.imageUrl) }
                            )
                        }
                        // Tapping a shared post opens its thumbnail URL through onOpenMedia, the
                        // same path an image takes.
                        message.sharedPost?.let { p ->
                            Row(
                                modifier = Modifier.clickable { onOpenMedia(p.thumbUrl) },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                AsyncImage(model = p.thumbUrl, contentDescription = p.caption, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)))
                                Spacer(Modifier.width(8.dp))
                                Column {
                                    Text(p.authorName, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text(p.caption, color = textColor, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                        message.event?.let { e ->
                            Text("📅 ${e.title} · ${e.dateDay} ${e.dateMonth} · ${e.venue}", color = textColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // Text is drawn last, beneath any image, post or event, and only when it
                        // is not blank.
                        if (message.content.isNotBlank()) Text(message.content, color = textColor, fontSize = 14.sp)
                    }
                }
                Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    Text(message.timestamp, color = textColor.copy(alpha = 0.7f), fontSize = 10.sp)
                    if (isMe && !message.isDeleted) {
                        // SENDING shows a clock; SENT one tick; DELIVERED two; SEEN two in white.
                        val (ticks, label) = when (message.status) {
                            "SENDING" -> "🕓" to "Enviando"
                            "DELIVERED" -> "✓✓" to "Entregado"
                            "SEEN" -> "✓✓" to "Leído"
                            else -> "✓" to "Enviado"
                        }
                        // Any status not listed, SENT included, falls to a single tick. The label
                        // becomes the content description, so screen readers announce the status
                        // word instead of the tick characters.
                        Text(
                            " $ticks",
                            color = if (message.status == "SEEN") pureWhite else textColor.copy(alpha = 0.7f),
                            fontSize = 10.sp,
                            fontWeight = if (message.status == "SEEN") FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.testTag("message_status_${message.id}").semantics { contentDescription = label }
                        )
                    }
                }
            }
            // The menu shares the bubble's Box, so it opens beside the bubble. It opens only from
            // the long press, which is disabled for deleted messages.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = ComposableSingletons.ChatScreens.replyMenuText,
                    onClick = { menuOpen = false; onReply() },
                    modifier = Modifier.testTag("message_reply")
                )
                // Only one's own messages can be deleted for everyone.
                if (isMe) {
                    DropdownMenuItem(
                        text = ComposableSingletons.ChatScreens.deleteForEveryoneMenuText,
                        onClick = { menuOpen = false; onDelete() },
                        modifier = Modifier.testTag("message_delete")
                    )
                }
            }
        }
        // The heart count appears under the bubble when positive, in cyan when reactedByMe is set.
        if (message.reactionCount > 0) {
            Text(
                "❤️ ${message.reactionCount}",
                color = if (message.reactedByMe) electricCyan else slateGrey,
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 6.dp).testTag("message_reactions_${message.id}")
            )
        }
    }
}

/**
 * Perfil de un chat: el contacto (seguir, bloquear, reportar) o el grupo (participantes, añadir,
 * quitar, reportar).
 */
@Composable
fun ContactProfileScreen(
    conversation: ConversationItem,
    onBack: () -> Unit,
    onBlockUser: (ConversationItem) -> Unit,
    onReportUser: () -> Unit,
    onAddMembers: () -> Unit,
    members: List<AppUser>,
    onRemoveMember: (AppUser) -> Unit,
    onToggleFollow: () -> Unit
) {
    // One LazyColumn holds the header, the optional member list and the actions, so a long member
    // list scrolls together with the header.
    LazyColumn(modifier = Modifier.fillMaxSize().background(onyxBlack).testTag("contact_profile")) {
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletons.ChatScreens.backIcon)
                Text(if (conversation.isGroup) "Info del grupo" else "Info del contacto", color = pureWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(url = conversation.avatarUrl, name = conversation.name, size = 96.dp)
                Spacer(Modifier.height(10.dp))
                Text(conversation.name, color = pureWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Here the count comes from members.size, while the chat header uses
                // conversation.memberCount.
                if (conversation.isGroup) {
                    Text("${members.size} participantes", color = slateGrey, fontSize = 13.sp)
                } else {
                    Text(conversation.handle, color = electricCyan, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(conversation.bio, color = slateGrey, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    // The button's colors and label switch on isFollowing. A tap only calls
                    // onToggleFollow, so the label changes once the caller passes an updated
                    // conversation.
                    Button(
                        onClick = onToggleFollow,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (conversation.isFollowing) onyxCard else electricCyan,
                            contentColor = if (conversation.isFollowing) pureWhite else onAccent
                        ),
                        modifier = Modifier.testTag("contact_follow_button")
                    ) { Text(if (conversation.isFollowing) "Siguiendo" else "Seguir") }
                }
            }
        }
        if (conversation.isGroup) {
            item {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Participantes", color = slateGrey, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onAddMembers, modifier = Modifier.testTag("add_members_button")) {
                        Text("Añadir participantes", color = electricCyan)
                    }
                }
            }
            // Rows are keyed by member id, while their test tags use the handle; every row gets a
            // remove button that passes that member to onRemoveMember.
            items(members, key = { it.id }) { member ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("member_row_${member.handle}"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(url = member.avatarUrl, name = member.fullName, size = 40.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(member.fullName, color = pureWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(member.handle, color = electricCyan, fontSize = 12.sp)
                    }
                    IconButton(onClick = { onRemoveMember(member) }, modifier = Modifier.testTag("remove_member_${member.handle}")) {
                        Icon(Icons.Filled.RemoveCircleOutline, contentDescription = "Quitar del grupo", tint = slateGrey)
                    }
                }
            }
        }
        item {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // Blocking is offered only for direct chats; reporting is offered for both, with
                // its label chosen by isGroup.
                if (!conversation.isGroup) {
                    TextButton(onClick = { onBlockUser(conversation) }, modifier = Modifier.testTag("block_button")) {
                        Text("Bloquear a ${conversation.name}", color = crimsonRed)
                    }
                }
                TextButton(onClick = onReportUser, modifier = Modifier.testTag("report_button")) {
                    Text(if (conversation.isGroup) "Reportar grupo" else "Reportar", color = crimsonRed)
                }
            }
        }
    }
}
