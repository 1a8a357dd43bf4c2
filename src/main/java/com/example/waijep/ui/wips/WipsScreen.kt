/*
 * Shows a full-screen vertical pager of feed posts, one post per page, or a centred message when
 * the list is empty. WipsScreen holds one shared value, the id of the zoomed post, and turns off
 * pager scrolling while it is set. Each WipPage reports its zoom state upward through
 * onImmersiveChange and gives up its claim when it leaves composition. WipPage keeps zoom and
 * dialog state per post id, resets zoom once its page stops being current, plays video only on the
 * current page, and fades out its overlays while zoomed. Like, comment, share, follow and author
 * taps go straight to the caller's callbacks, so the page changes only when the caller passes in
 * updated posts.
 */
package com.example.waijep.ui.wips

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.waijep.data.formatCount
import com.example.waijep.model.FeedPost
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.InlineVideoPlayer

// ──────────────────────────────────────────────────────────────────────
//  Paleta "Onyx".
// ──────────────────────────────────────────────────────────────────────
private val OnyxBlack = Color(0xFF121212)  // fondo del estado vacío
private val OnyxCard = Color(0xFF202024)  // fondo del diálogo de información
private val SlateGrey = Color(0xFF8E8E93)  // metadata y secundarios
private val PureWhite = Color.White  // tipografía principal
// ──────────────────────────────────────────────────────────────────────
//  WIPS — feed vertical TikTok-style con VerticalPager.
// ──────────────────────────────────────────────────────────────────────

@Composable
fun WipsScreen(
    posts: List<FeedPost>,
    onLike: (String) -> Unit,
    onComment: (FeedPost) -> Unit,
    onShare: (FeedPost) -> Unit,
    onFollow: (FeedPost) -> Unit,
    onAuthorClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list returns early, so no pager state is remembered until there is at least one
    // post.
    if (posts.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(OnyxBlack),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Aún no hay wips.\nPublica un video desde tu perfil.",
                color = SlateGrey,
                fontSize = 14.sp,
                modifier = Modifier
                    .padding(32.dp)
                    .testTag("wips_empty"),
            )
        }
        return
    }

    // The page count is given as a lambda, so a longer or shorter posts list changes the page
    // count without dropping the remembered pager state.
    val pagerState = rememberPagerState(pageCount = { posts.size })
    // Al hacer zoom en un wip el pager deja de scrollear, para que el
    // arrastre mueva la imagen dentro del contenedor y no el feed.
    var zoomedPostId by remember { mutableStateOf<String?>(null) }

    // Scrolling is off while any page holds the lock. In the callback, a lock always takes the id,
    // but an unlock clears it only when that same id holds it. For example, if post "a" is zoomed
    // and page "b" is disposed and reports ("b", false), zoomedPostId stays "a".
    VerticalPager(
        state = pagerState,
        userScrollEnabled = zoomedPostId == null,
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("wips_pager"),
    ) { page ->
        WipPage(
            post = posts[page],
            isCurrent = pagerState.currentPage == page,
            onLike = onLike,
            onComment = onComment,
            onShare = onShare,
            onFollow = onFollow,
            onAuthorClick = onAuthorClick,
            onImmersiveChange = { id, locked ->
                if (locked) zoomedPostId = id else if (zoomedPostId == id) zoomedPostId = null
            },
        )
    }

}

// ──────────────────────────────────────────────────────────────────────
//  Página individual.
// ──────────────────────────────────────────────────────────────────────

@Composable
private fun WipPage(
    post: FeedPost,
    isCurrent: Boolean,
    onLike: (String) -> Unit,
    onComment: (FeedPost) -> Unit,
    onShare: (FeedPost) -> Unit,
    onFollow: (FeedPost) -> Unit,
    onAuthorClick: (String) -> Unit,
    onImmersiveChange: (postId: String, locked: Boolean) -> Unit,
) {
    // Se reinicia al cambiar de wip.
    var showInfo by remember(post.id) { mutableStateOf(false) }
    // Both the zoom state and the dialog flag are keyed on post.id, so a new post arriving at this
    // page index starts unzoomed with the dialog closed.
    val zoom = remember(post.id) { WipZoomState() }
    // This scope is tied to this page's composition, so coroutines that the gesture handler starts
    // in it are cancelled when the page leaves.
    val zoomScope = rememberCoroutineScope()
    // The effect runs on first composition and then on each change of isCurrent, so a page that is
    // off-screen or has just been left is reset and is unzoomed when it is shown again.
    LaunchedEffect(isCurrent) {
        if (!isCurrent) zoom.reset()
    }
    // Avisa al padre: mientras el wip esté en modo inmersivo el pager se congela.
    LaunchedEffect(zoom.immersive) {
        onImmersiveChange(post.id, zoom.immersive)
    }
    // Keyed on post.id, so if the post at this slot changes, the old id is released before the
    // effect is registered again for the new one.
    DisposableEffect(post.id) {
        // Si la página sale de composición, libera el pager.
        onDispose {
            onImmersiveChange(post.id, false)
        }
    }
    // The action column and the bottom text block both use this one flag, so they fade out and
    // back in together.
    val uiVisible = !zoom.immersive

    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("wip_${post.id}"),
    ) {
        // ── Video: con zoom por transformación (gestos dentro del contenedor).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .wipZoomGestures(zoom, zoomScope)
                .graphicsLayer {
                    // clipToBounds sits earlier in the chain, so content scaled past the page edge
                    // is cut off instead of painting over nearby pages. The gesture modifier also
                    // sits before the layer, so it gets pointer positions in the unscaled box.
                    scaleX = zoom.scale
                    scaleY = zoom.scale
                    translationX = zoom.offsetX
                    translationY = zoom.offsetY
                },
        ) {
            // Copied to a local so the nullable property can be smart-cast for the call below.
            val videoUrl = post.videoUrl
            // Only the current page with a video URL builds a player; every other page shows its
            // mediaUrl image, so at most one player exists at a time.
            if (isCurrent && videoUrl != null) {
                // Solo la página visible reproduce el video.
                InlineVideoPlayer(
                    url = videoUrl,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Crop fills the page, trimming the image edges rather than leaving letterbox
                // bars.
                AsyncImage(
                    model = post.mediaUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // ── Botones de acción (columna derecha), se ocultan al hacer zoom.
        AnimatedVisibility(
            visible = uiVisible,
            enter = fadeIn(animationSpec = tween(180, easing = WipEaseOut)),
            exit = fadeOut(animationSpec = tween(120, easing = WipEaseOut)), modifier = Modifier.align(Alignment.BottomEnd)) {
            // Buttons stack top to bottom in call order, each adding 12 dp of bottom padding
            // inside SideButton.
            Column(
                modifier = Modifier.padding(end = 12.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon, the pink tint and the count all come from the post as passed in. The
                // page keeps no like state, so tapping changes nothing here until the caller
                // supplies an updated post.
                SideButton(
                    icon = if (post.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    label = formatCount(post.likesCount),
                    tint = if (post.isLiked) Color(0xFFFF4D6D) else PureWhite,
                    tag = "wip_like_${post.id}",
                    onClick = { onLike(post.id) },
                )
                SideButton(
                    icon = Icons.Default.ChatBubble,
                    label = formatCount(post.commentsCount),
                    tint = PureWhite,
                    tag = "wip_comment_${post.id}",
                    onClick = { onComment(post) },
                )
                // An empty label makes SideButton leave out the text under the icon, so share and
                // more show icons only.
                SideButton(
                    icon = Icons.AutoMirrored.Filled.Send,
                    label = "",
                    tint = PureWhite,
                    tag = "wip_share_${post.id}",
                    onClick = { onShare(post) },
                )
                // Unlike the other buttons, this one only opens the local info dialog and calls no
                // callback.
                SideButton(
                    icon = Icons.Default.MoreHoriz,
                    label = "",
                    tint = PureWhite,
                    tag = "wip_more_${post.id}",
                    onClick = { showInfo = true },
                )
            }
        }

        // ── Bloque inferior: usuario, descripción, audio.
        AnimatedVisibility(
            visible = uiVisible,
            enter = fadeIn(animationSpec = tween(180, easing = WipEaseOut)),
            exit = fadeOut(animationSpec = tween(120, easing = WipEaseOut)), modifier = Modifier.align(Alignment.BottomStart)) {
            // Limited to 80% of the width so the caption stays clear of the button column on the
            // right.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .padding(start = 14.dp, bottom = 20.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The avatar and the handle text both pass authorHandle to onAuthorClick, not
                    // the post id.
                    Box(
                        modifier = Modifier
                            .clickable { onAuthorClick(post.authorHandle) },
                    ) { Avatar(url = post.authorAvatarUrl, name = post.authorName, size = 44.dp) }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = post.authorHandle,
                        color = PureWhite,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { onAuthorClick(post.authorHandle) },
                    )
                    // Shown only for other users' posts whose author is not yet followed. After
                    // onFollow, it goes away only when the caller passes in a post with
                    // authorFollowing set to true.
                    if (!post.isMine && !post.authorFollowing) {
                        Spacer(Modifier.width(10.dp))
                        Button(
                            onClick = { onFollow(post) },
                            modifier = Modifier
                                .height(30.dp)
                                .testTag("wip_follow_${post.id}"),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = electricCyan,
                                contentColor = onAccent,
                            ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
                        ) { Text("Seguir", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                }
                // A blank caption (empty or only whitespace) leaves out both the spacer and the
                // text. Longer captions are cut to three lines.
                if (post.caption.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = post.caption,
                        color = PureWhite,
                        fontSize = 14.sp,
                        maxLines = 3,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The audio line is always built from the author's name; no audio data from the
                // post is read.
                Text(
                    text = "🎵 Audio original • ${post.authorName}",
                    color = PureWhite,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }

    }

    // ── Tres puntos: diálogo con información de la publicación.
    if (showInfo) {
        // The dialog is drawn outside the page Box, so it does not fade with the overlays. Both a
        // dismiss and the close button clear showInfo.
        AlertDialog(
            onDismissRequest = { showInfo = false },
            title = { Text("Información") },
            text = {
                Column {
                    Text("Autor: ${post.authorName}", color = PureWhite, fontSize = 14.sp)
                    Text("Usuario: ${post.authorHandle}", color = electricCyan, fontSize = 13.sp)
                    // The timestamp is put into the string as it is, with no date formatting.
                    Text(
                        text = "Publicado: ${post.timestamp}",
                        color = SlateGrey,
                        fontSize = 13.sp,
                    )
                    // The location line is left out when place is blank.
                    if (post.place.isNotBlank()) {
                        Text("Ubicación: ${post.place}", color = PureWhite, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showInfo = false }) { Text("Cerrar") }
            },
            containerColor = OnyxCard,
        )
    }
}

/**
 * Draws one overlay action as a 48 dp circular button with a translucent black background and a 26
 * dp tinted icon, with the test tag on the button itself. Below it goes an optional label, left
 * out when the label string is empty.
 */
@Composable
private fun SideButton(
    icon: ImageVector,
    label: String,
    tint: Color,
    tag: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.35f))
                .testTag(tag),
        ) { Icon(icon, null, tint = tint, modifier = Modifier.size(26.dp)) }
        if (label.isNotEmpty()) {
            Text(
                text = label,
                color = PureWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
