/*
 * Renders the social feed as one scrolling list: a stories row, then posts and spotlight event
 * cards mixed in the order of the incoming stream, then a closing message. FeedScreen only lays
 * out and routes. It turns each stream item into a FeedPostCard or a SpotlightEventCard and wraps
 * the caller's id- or object-based callbacks into no-argument lambdas for each card. FeedPostCard
 * keeps its own UI state (menu, info dialog, delete confirmation, video playback), keyed to the
 * post id. Liked, bookmarked and count values are read from the model and are never changed
 * locally, so they only update when the caller passes a new list.
 */
package com.example.waijep.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.electricCyan
import com.example.ui.theme.goldJDS
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxBlack
import com.example.ui.theme.onyxCard
import com.example.ui.theme.onyxCardBorder
import com.example.ui.theme.onyxSurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.ui.theme.slateGreyLight
import com.example.ui.theme.crimsonRed
import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.SpotlightEvent
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.VerificationTier
import com.example.waijep.ui.components.VerificationBadge
import com.example.waijep.ui.components.InlineVideoPlayer
import com.example.waijep.ui.components.effectiveVerificationTier

/**
 * Stateless list screen: every user action is passed up through a callback, and nothing here
 * changes feedStream or stories. Only onLikeClick is required. Every other handler defaults to a
 * no-op, so a caller that leaves out onDeletePost still gets a delete menu on its own posts, but
 * confirming there does nothing.
 */
@Composable
fun FeedScreen(
    feedStream: List<FeedStreamItem>,
    onLikeClick: (postId: String) -> Unit,
    onBookmarkClick: (postId: String) -> Unit = {},
    onCommentClick: (post: FeedPost) -> Unit = {},
    onViewEventClick: (event: SpotlightEvent) -> Unit = {},
    stories: List<StoryGroup> = emptyList(),
    myName: String = "",
    myAvatarUrl: String = "",
    onAddStory: () -> Unit = {},
    onOpenStories: (StoryGroup) -> Unit = {},
    onDeletePost: (FeedPost) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The bottom content padding keeps the last footer text 16dp clear of the list end. The
    // onyxBlack background also shows through the 12dp gaps left under each post card.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(onyxBlack)
            .testTag("feed_screen_lazy_column"),
        contentPadding = PaddingValues(bottom = 16.dp)
    ) {
        // The stories row is always the first item, even when both stories and feedStream are
        // empty.
        item { StoriesRow(stories, myName, myAvatarUrl, onAddStory, onOpenStories) }
        // The empty-state text is added only for an empty stream. The footer text further down is
        // still shown after it, so an empty feed shows both messages.
        if (feedStream.isEmpty()) {
            item {
                Text(
                    text = "Aún no hay publicaciones. Sé la primera en agregarparte",
                    color = slateGrey, fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 24.dp)
                )
            }
        }
        // Keys get a type prefix so that a post and a spotlight event with the same id, for
        // example both "7", become "post_7" and "spotlight_7" and do not clash. Two posts with the
        // same id would still give duplicate keys, and LazyColumn rejects duplicate keys at
        // runtime. Stable keys also let per-card remembered state follow its item when the list is
        // reordered.
        items(items = feedStream, key = { item ->
            when (item) {
                is FeedStreamItem.Post -> "post_${item.post.id}"
                is FeedStreamItem.Spotlight -> "spotlight_${item.event.id}"
            }
        }) { streamItem ->
            when (streamItem) {
                is FeedStreamItem.Post -> {
                    // The delete callback is passed only when post.isMine is true, and null
                    // otherwise. FeedPostCard uses that null to hide the "Eliminar" menu item, so
                    // ownership is decided here and not in the card.
                    FeedPostCard(
                        post = streamItem.post,
                        onLikeClick = { onLikeClick(streamItem.post.id) },
                        onBookmarkClick = { onBookmarkClick(streamItem.post.id) },
                        onCommentClick = { onCommentClick(streamItem.post) },
                        onDeleteClick = if (streamItem.post.isMine) { { onDeletePost(streamItem.post) } } else null
                    )
                }
                is FeedStreamItem.Spotlight -> {
                    SpotlightEventCard(
                        event = streamItem.event,
                        onViewEventClick = { onViewEventClick(streamItem.event) }
                    )
                }
            }
        }
        // The footer is added as an unconditional last item, so it appears after the final post
        // whatever the stream holds.
        item {
            Text(
                text = "No hay más publicaciones nuevas en este sector. ¡Invita a más empresarios de la industria a sumarse a Waijep!",
                color = slateGrey, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp)
            )
        }
    }
}

/**
 * Card for a single post: a header with author, badge and overflow menu, a media area with
 * optional inline video, an action row, then counts and caption. The like, bookmark and comment
 * taps go straight to the caller. Share is handled inside the card through an Android chooser.
 * Delete is gated behind a confirmation dialog.
 */
@Composable
fun FeedPostCard(
    post: FeedPost,
    onLikeClick: () -> Unit,
    onBookmarkClick: () -> Unit = {},
    onCommentClick: () -> Unit = {},
    onDeleteClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // All four flags use remember keyed on post.id, so if this composable is given a different
    // post the menu, dialogs and playback reset instead of carrying over. They are not saveable.
    // Inside the LazyColumn they are also lost when the card scrolls out of composition, so a
    // playing video goes back to its poster.
    var menuOpen by remember(post.id) { mutableStateOf(false) }
    var showInfo by remember(post.id) { mutableStateOf(false) }
    var confirmDelete by remember(post.id) { mutableStateOf(false) }
    var playing by remember(post.id) { mutableStateOf(false) }

    // Padding comes before background and border, so the 12dp bottom gap lies outside the surface
    // colour and border and acts as the divider between cards.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(onyxSurface)
            .border(0.5.dp, onyxCardBorder)
            .testTag("feed_post_card_${post.id}")
    ) {
        // Cabecera de Publicación
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left side of the header: avatar, then a name line with an optional badge, then a
            // company and time line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = post.authorAvatarUrl,
                    contentDescription = post.authorName,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, electricCyan.copy(alpha = 0.6f), CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = post.authorName,
                            color = pureWhite,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The tier comes from the shared helper using both the boolean flag and
                        // the stored tier. The badge and its 4dp spacer are drawn only when the
                        // result is not NONE.
                        val tier = effectiveVerificationTier(post.isVerified, post.verificationTier)
                        if (tier != VerificationTier.NONE) {
                            Spacer(modifier = Modifier.width(4.dp))
                            VerificationBadge(tier = tier, size = 14.dp)
                        }
                    }
                    // Company and timestamp are joined as given. A blank authorCompany still
                    // leaves the " • " separator in front of the time.
                    Text(
                        text = "${post.authorCompany} • ${post.timestamp}",
                        color = slateGrey,
                        fontSize = 11.sp
                    )
                }
            }

            // The Box anchors the DropdownMenu to the overflow button, so the menu opens next to
            // it.
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.testTag("post_menu_${post.id}")
                ) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "Más opciones",
                        tint = pureWhite
                    )
                }
                // The menu is driven only by menuOpen. Dismissing it by tapping outside or
                // pressing back resets the flag through onDismissRequest.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false }
                ) {
                    // Each menu item closes the menu before raising its dialog flag, so the menu
                    // and a dialog are never open together.
                    DropdownMenuItem(
                        text = { Text("Información") },
                        onClick = { menuOpen = false; showInfo = true }
                    )
                    // The item appears only when a delete callback is given. FeedScreen passes one
                    // only for the user's own posts.
                    if (onDeleteClick != null) {
                        // This item is the only way to set confirmDelete, so the confirmation
                        // dialog can only appear when a delete callback exists.
                        DropdownMenuItem(
                            text = { Text("Eliminar") },
                            onClick = { menuOpen = false; confirmDelete = true }
                        )
                    }
                }
            }

            // The info dialog shows author, handle and timestamp, plus location only when there is
            // one. It has just a close button and does not call back to the caller.
            if (showInfo) {
                AlertDialog(
                    onDismissRequest = { showInfo = false },
                    confirmButton = {
                        TextButton(onClick = { showInfo = false }) { Text("Cerrar") }
                    },
                    title = { Text("Información") },
                    text = {
                        Column {
                            Text("Autor: ${post.authorName}", color = pureWhite, fontSize = 14.sp)
                            Text(
                                "Usuario: ${post.authorHandle}",
                                color = electricCyan,
                                fontSize = 13.sp
                            )
                            Text("Publicada: ${post.timestamp}", color = slateGrey, fontSize = 13.sp)
                            // A blank place, including one that is only whitespace, hides the
                            // location line completely rather than showing an empty label.
                            if (post.place.isNotBlank()) {
                                Text(
                                    "Ubicación: ${post.place}",
                                    color = pureWhite,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    },
                    containerColor = onyxSurface
                )
            }

            // Confirming closes the dialog first and then calls the delete callback once. Cancel,
            // tapping outside, or back only clear the flag.
            if (confirmDelete) {
                AlertDialog(
                    onDismissRequest = { confirmDelete = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmDelete = false
                            onDeleteClick?.invoke()
                        }) { Text("Eliminar") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmDelete = false }) { Text("Cancelar") }
                    },
                    title = { Text("Eliminar publicación") },
                    text = { Text("¿Eliminar tu publicación?") },
                    containerColor = onyxSurface
                )
            }
        }

        // Contenido: imagen (o imagen poster de video) + reproductor de video
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.25f)
                .background(onyxCard),
            contentAlignment = Alignment.Center
        ) {
            // The still image is always drawn, as the photo for image posts and as the poster for
            // video posts. The box's 1.25 aspect ratio sets its height, so a 400dp-wide card gives
            // a 320dp-tall media area, with the image cropped to fill it.
            AsyncImage(
                model = post.mediaUrl,
                contentDescription = "Contenido multimedia",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Overlay reproducir para videos
            if (post.isVideo) {
                // clip comes before clickable, so the touch area and ripple follow the 54dp circle
                // and not its square bounds. A tap starts playback only when videoUrl is non-null,
                // so a video post without a URL shows the button but stays on the poster.
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(CircleShape)
                        .clickable { if (post.videoUrl != null) playing = true }
                        .background(onyxBlack.copy(alpha = 0.75f))
                        .border(1.5.dp, electricCyan, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Reproducir Video",
                        modifier = Modifier.size(32.dp),
                        tint = electricCyan
                    )
                }
                // The duration badge is shown only for video posts that have a duration string,
                // pinned to the bottom-right corner above the poster.
                post.videoDuration?.let {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(10.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(onyxBlack.copy(alpha = 0.8f))
                            .padding(horizontal = 6.dp, vertical = 3.dp)
                    ) {
                        Text(text = it, color = pureWhite, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The player is declared last in the Box, so it fills and covers the poster, play
            // button and duration badge. Nothing in this card sets playing back to false, so it
            // stays until the remembered state is reset.
            if (playing && post.videoUrl != null) {
                InlineVideoPlayer(
                    url = post.videoUrl,
                    modifier = Modifier.fillMaxSize().background(onyxBlack)
                )
            }
        }

        // Pie de Interacciones Publicación
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The heart's shape and colour come only from post.isLiked. Tapping just notifies
                // the caller, so the icon changes only after an updated post is passed back in.
                IconButton(
                    onClick = onLikeClick,
                    modifier = Modifier.testTag("like_post_button_${post.id}")
                ) {
                    Icon(
                        imageVector = if (post.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = "Me gusta",
                        modifier = Modifier.size(22.dp),
                        tint = if (post.isLiked) crimsonRed else pureWhite
                    )
                }
                IconButton(
                    onClick = onCommentClick,
                    modifier = Modifier.testTag("comment_post_button_${post.id}")
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ChatBubbleOutline,
                        contentDescription = "Comentar",
                        modifier = Modifier.size(22.dp),
                        tint = pureWhite
                    )
                }
                // LocalContext is read during composition because composition locals cannot be
                // read inside the onClick lambda. The click handler then uses the captured context
                // to start the chooser.
                val context = androidx.compose.ui.platform.LocalContext.current
                IconButton(
                    onClick = {
                        val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The share sends plain text. The subject names the author, and the
                            // body holds author, handle, the quoted caption and a URL ending in
                            // the post id. createChooser makes the system show the app picker on
                            // every share instead of reusing a default target.
                            putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                "Publicación Waijep de ${post.authorName}"
                            )
                            putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                "Mira la publicación de ${post.authorName} (${post.authorHandle}) en Waijep:\n\n\"${post.caption}\"\n\nhttps://feed-app.example/p/${post.id}"
                            )
                        }
                        context.startActivity(android.content.Intent.createChooser(shareIntent, "Compartir publicación"))
                    },
                    modifier = Modifier.testTag("share_post_button_${post.id}")
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Share,
                        contentDescription = "Enviar",
                        modifier = Modifier.size(22.dp),
                        tint = pureWhite
                    )
                }
            }
            // The bookmark sits alone on the right because the row uses SpaceBetween. Its icon,
            // tint and accessibility label all switch on post.isBookmarked.
            IconButton(
                onClick = onBookmarkClick,
                modifier = Modifier.testTag("bookmark_post_button_${post.id}")
            ) {
                Icon(
                    imageVector = if (post.isBookmarked) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                    contentDescription = if (post.isBookmarked) "Guardado en favoritos" else "Guardar",
                    modifier = Modifier.size(20.dp),
                    tint = if (post.isBookmarked) electricCyan else pureWhite
                )
            }
        }

        // Texto descriptivo
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 2.dp)
                .padding(bottom = 12.dp)
        ) {
            // The counts are printed as raw numbers with fixed plural words, for example
            // likesCount 3 and commentsCount 0 give "3 recomendaciones • 0 comentarios".
            Text(
                text = "${post.likesCount} recomendaciones • ${post.commentsCount} comentarios",
                color = slateGreyLight,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The caption has no line limit, so long text makes the card taller. The two stacked
            // paddings on this column give 2dp above it and 14dp below it.
            Text(
                text = post.caption,
                color = pureWhite,
                fontSize = 13.5.sp,
                lineHeight = 19.sp
            )
        }
    }
}

/**
 * Promotional card for a spotlight event: a banner with a label, a date over a dark gradient, then
 * title, location, attendee count and a full-width button. The button is its only interaction, and
 * only the button passes the tap to the caller.
 */
@Composable
fun SpotlightEventCard(
    event: SpotlightEvent,
    onViewEventClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding is applied before clip, so the 12dp and 14dp margins fall outside the rounded shape.
    // The border uses the same 16dp rounded shape as the clip so the two edges line up.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 14.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(onyxCard, onyxSurface)
                )
            )
            .border(1.5.dp, electricCyan.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .testTag("spotlight_card_${event.id}")
    ) {
        // Imagen vitrina destacada del evento
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
        ) {
            // The banner is cropped to the 130dp-high box. The gradient box drawn after it darkens
            // the lower part to 85% black, so the date text at the bottom stays readable over any
            // image.
            AsyncImage(
                model = event.bannerUrl,
                contentDescription = event.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Gradiente inferior
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.85f)
                            )
                        )
                    )
            )

            // Etiqueta de tipo (Spotlight)
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(electricCyan)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The star has a null contentDescription, so accessibility services skip it. The
                // label text next to it carries the meaning.
                Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = onAccent
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The label is fixed text, the same for every event, and does not depend on any
                // event field.
                Text(
                    text = "SPOTLIGHT WAIJEP",
                    color = onAccent,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.8.sp
                )
            }

            // Fecha e Info mini
            Text(
                text = event.dateDisplay,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                color = goldJDS,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Contenido del evento
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp)
        ) {
            // The title uses the largest type on the card. Like the other text here, it has no
            // line limit.
            Text(
                text = event.title,
                color = pureWhite,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The location and attendee count are joined with a bullet, for example a location
            // "Lima" with 120 attendees gives "Lima • 120 líderes acreditados".
            Text(
                text = "${event.location} • ${event.attendeesCount} líderes acreditados",
                color = slateGrey,
                fontSize = 12.sp
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Botón Ver Evento
            Button(
                onClick = onViewEventClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .testTag("spotlight_view_event_button_${event.id}"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = electricCyan,
                    contentColor = onAccent
                )
            ) {
                // The button label is fixed text, and the whole 44dp-high button calls
                // onViewEventClick when tapped.
                Text(
                    text = "VER DETALLES DEL EVENTO",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}
