/*
 * Renders another user's profile page with Compose, either as a full screen or inside a
 * full-screen dialog. UserProfileDialog hosts UserProfileScreen, which puts a back-and-handle bar
 * above a three-column lazy grid. The grid's first full-width cell is ProfileHeader, which draws
 * Stat and the follow and message buttons. It may be followed by a highlights row, and then by
 * exactly one of a spinner, a private-account notice, an empty-posts message or the PostPreview
 * cells. All data comes from the ViewedProfile argument, and no composable here keeps state of its
 * own. Every tap is reported through a callback parameter, so following, messaging and navigation
 * happen in the caller.
 */
package com.example.waijep.ui.profile

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxBlack
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.ui.theme.slateGreyLight
import com.example.waijep.data.formatCount
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.ViewedProfile
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.VerificationBadge
import com.example.waijep.ui.components.effectiveVerificationTier

/**
 * Both the system dismiss request (back press or outside tap) and the screen's back arrow end up
 * calling onDismiss, so the caller has a single place to hide the dialog.
 */
@Composable
fun UserProfileDialog(
    profile: ViewedProfile,
    onDismiss: () -> Unit,
    onFollowClick: () -> Unit,
    onMessageClick: () -> Unit,
    onFollowersClick: () -> Unit,
    onFollowingClick: () -> Unit,
    onEventsClick: () -> Unit = {},
    onPostClick: (GridMediaItem) -> Unit,
    onHighlightClick: (Highlight) -> Unit = {},
) {
    // Turning off usePlatformDefaultWidth lets the dialog window span the whole display instead of
    // the platform's narrower default width, so the fillMaxSize below really covers the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The Surface paints the dark background for the whole dialog window, behind the screen's
        // own background.
        Surface(modifier = Modifier.fillMaxSize(), color = onyxBlack) {
            // The back arrow is wired to onDismiss, so inside the dialog "back" means closing the
            // dialog.
            UserProfileScreen(
                profile = profile,
                onBack = onDismiss,
                onFollowClick = onFollowClick,
                onMessageClick = onMessageClick,
                onFollowersClick = onFollowersClick,
                onFollowingClick = onFollowingClick,
                onEventsClick = onEventsClick,
                onPostClick = onPostClick,
                onHighlightClick = onHighlightClick,
            )
        }
    }
}

/**
 * The modifier parameter is applied only to the root column. The callbacks are passed through
 * unchanged to the header, highlight and post cells.
 */
@Composable
fun UserProfileScreen(
    profile: ViewedProfile,
    onBack: () -> Unit,
    onFollowClick: () -> Unit,
    onMessageClick: () -> Unit,
    onFollowersClick: () -> Unit,
    onFollowingClick: () -> Unit,
    onEventsClick: () -> Unit = {},
    onPostClick: (GridMediaItem) -> Unit,
    onHighlightClick: (Highlight) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // statusBarsPadding keeps the top bar below the system status bar. The test tag is how UI
    // tests find the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(onyxBlack)
            .statusBarsPadding()
            .testTag("user_profile_screen"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow has a null contentDescription, so accessibility services get no spoken
            // label for this button.
            IconButton(
                onClick = onBack,
                modifier = Modifier.testTag("user_profile_back"),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = pureWhite,
                )
            }
            // The bar shows the handle, while the full name appears only in the header below.
            Text(
                text = profile.handle,
                color = pureWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // With three fixed columns, cells that set span to maxLineSpan fill a whole row. Post
        // cells set no span, so each takes one column, and the 2 dp gaps sit between them.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The header is always the first item, so it also shows while loading and for private
            // accounts.
            item(span = { GridItemSpan(maxLineSpan) }) {
                ProfileHeader(
                    profile = profile,
                    onFollowClick = onFollowClick,
                    onMessageClick = onMessageClick,
                    onFollowersClick = onFollowersClick,
                    onFollowingClick = onFollowingClick,
                    onEventsClick = onEventsClick,
                )
            }
            // Highlights row — only for visible profiles, hidden when empty.
            if (profile.canView && profile.highlights.isNotEmpty()) {
                // The list is read once into a local value, so the key lambda and the item content
                // index the same list.
                val hList = profile.highlights
                item(span = { GridItemSpan(maxLineSpan) }) {
                    androidx.compose.foundation.lazy.LazyRow(
                        modifier = Modifier.testTag("user_highlights_row"),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Keys are the highlight ids. Duplicate ids make the lazy layout fail, so
                        // the ids must be unique within the list.
                        items(hList.size, key = { hList[it].id }) { idx ->
                            val item = hList[idx]
                            // The fixed 66 dp width gives every highlight the same slot. Tapping
                            // the slot passes that Highlight to onHighlightClick.
                            Column(
                                modifier = Modifier
                                    .width(66.dp)
                                    .clickable { onHighlightClick(item) },
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Avatar(
                                    url = item.coverUrl,
                                    name = item.title,
                                    size = 58.dp,
                                )
                                Spacer(Modifier.height(4.dp))
                                // One line with an ellipsis keeps long titles inside the 66 dp
                                // slot.
                                Text(
                                    text = item.title,
                                    color = pureWhite,
                                    fontSize = 10.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
            // Loading, then private, then empty, then the post grid.
            if (profile.loading) {
                // Loading is tested first, so the spinner replaces the private notice and the
                // posts even when canView is false or posts are already present.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = electricCyan)
                    }
                }
            } else if (!profile.canView) {
                // This branch is reached only after loading has finished and the viewer cannot see
                // the account.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 32.dp, vertical = 40.dp)
                            .testTag("user_profile_locked"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(38.dp),
                            tint = slateGrey,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "Esta cuenta es privada",
                            color = pureWhite,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(4.dp))
                        // substringBefore(' ') keeps the first word of the full name. For example,
                        // "Ana María López" gives "Ana"; a name with no space is used whole.
                        Text(
                            text = "Sigue a ${profile.fullName.substringBefore(' ')} para ver sus " +
                                "publicaciones, seguidores y seguidos.",
                            color = slateGrey,
                            fontSize = 12.5.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    }
                }
            } else if (profile.posts.isEmpty()) {
                // This branch is reached when the profile is loaded and visible but has no posts.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Aún no hay publicaciones",
                            color = slateGrey,
                            fontSize = 13.sp,
                        )
                    }
                }
            } else {
                // The list is read once so the key lambda and the cell content use the same list.
                val postList = profile.posts
                // Posts are keyed by id and fill one column each. For example, 7 posts lay out as
                // rows of 3, 3 and 1.
                items(postList.size, key = { postList[it].id }) { idx ->
                    val post = postList[idx]
                    // aspectRatio(3f / 4f) makes each cell four thirds as tall as it is wide. The
                    // tag embeds the post id for tests, and the tap passes the whole GridMediaItem
                    // to onPostClick.
                    Box(
                        modifier = Modifier
                            .aspectRatio(3f / 4f)
                            .testTag("user_profile_post_${post.id}")
                            .clickable { onPostClick(post) },
                    ) {
                        PostPreview(
                            post = post,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stacks the avatar-and-stats row, the name row with its optional badge and creator tag, the
 * optional bio, and the two action buttons.
 */
@Composable
private fun ProfileHeader(
    profile: ViewedProfile,
    onFollowClick: () -> Unit,
    onMessageClick: () -> Unit,
    onFollowersClick: () -> Unit,
    onFollowingClick: () -> Unit,
    onEventsClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(
                url = profile.avatarUrl,
                name = profile.fullName,
                size = 84.dp,
            )
            Spacer(Modifier.width(20.dp))
            // weight(1f) gives the stats the width left over after the 84 dp avatar and the 20 dp
            // spacer, and SpaceEvenly spreads them across it.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The follower count is drawn for every profile, but it gets a click handler only
                // when canView is true. Passing null leaves Stat without a clickable modifier, so
                // a private profile shows this single count, and it cannot be tapped.
                Stat(formatCount(profile.followersCount), "Seguidores",
                    if (profile.canView) onFollowersClick else null, "user_followers")
                // Private profiles hide their graph counts entirely.
                if (profile.canView) {
                    // Following and events counts are drawn only for viewable profiles. Together
                    // with the follower count, that makes three stats or one.
                    Stat(formatCount(profile.followingCount), "Siguiendo",
                        onFollowingClick, "user_following")
                    Stat(formatCount(profile.eventsCount), "Eventos",
                        onEventsClick, "user_events")
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                profile.fullName,
                color = electricCyan,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // Tier shown is derived from the verified flag and the stored tier.
            val tier = effectiveVerificationTier(profile.isVerified, profile.verificationTier)
            // The badge and its 4 dp spacer are added only when the derived tier is something
            // other than NONE.
            if (tier != com.example.waijep.model.VerificationTier.NONE) {
                Spacer(Modifier.width(4.dp))
                VerificationBadge(tier, size = 16.dp)
            }
            // The creator pill is independent of the verification badge, so both can appear side
            // by side.
            if (profile.isCreator) {
                Spacer(Modifier.width(8.dp))
                // RoundedCornerShape(50) rounds the corners by 50 percent, which turns the padded
                // label into a pill.
                Text(
                    "CREADOR",
                    modifier = Modifier
                        .background(electricCyan, RoundedCornerShape(50))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    color = onAccent,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Bio is only shown for accounts the viewer can see in full.
        if (profile.canView && profile.bio.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(profile.bio, color = pureWhite, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Each button has weight(1f), so the two buttons split the row equally on either side of
        // the 8 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // FOLLOWING and REQUESTED get an outlined button; any other state
            // shows the filled follow action.
            val isFollowing = profile.followState == "FOLLOWING"
            // followState is matched as exact strings. Any other value, including null or unknown
            // states, falls through to the filled "Seguir" button.
            val isRequested = profile.followState == "REQUESTED"
            // Both branches call the same onFollowClick and use the same test tag. The caller must
            // read followState to decide whether a tap means follow, unfollow or cancelling a
            // request.
            if (!isFollowing && !isRequested) {
                Button(
                    onClick = onFollowClick,
                    modifier = Modifier.weight(1f).height(40.dp).testTag("user_follow_btn"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = electricCyan,
                        contentColor = onAccent,
                    ),
                ) {
                    Text("Seguir", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                OutlinedButton(
                    onClick = onFollowClick,
                    modifier = Modifier.weight(1f).height(40.dp).testTag("user_follow_btn"),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    // Only REQUESTED shows "Solicitado"; the only other state that reaches this
                    // branch is FOLLOWING, which shows "Siguiendo".
                    Text(
                        if (isRequested) "Solicitado" else "Siguiendo",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The message button does not depend on canView or followState, so it is shown even
            // for private profiles.
            OutlinedButton(
                onClick = onMessageClick,
                modifier = Modifier.weight(1f).height(40.dp).testTag("user_message_btn"),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text("Mensaje", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Shows one count above its label. A null onClick makes the stat display-only; the tag lets tests
 * find each stat.
 */
@Composable
private fun Stat(
    count: String,
    label: String,
    onClick: (() -> Unit)?,
    tag: String,
) {
    // clickable comes before padding in the chain, so the padding lies inside the touch target and
    // the ripple.
    Column(
        modifier = Modifier
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            count,
            color = pureWhite,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            label,
            color = slateGreyLight,
            fontSize = 11.5.sp,
        )
    }
}

/**
 * One cell of the posts grid: the post's image (a video's thumbnail, with a play mark). The
 * caller's Box takes the taps.
 */
@Composable
private fun PostPreview(post: GridMediaItem, modifier: Modifier = Modifier) {
    // TopEnd alignment puts the play mark in the upper-right corner, while the image fills the
    // whole box.
    Box(modifier = modifier, contentAlignment = Alignment.TopEnd) {
        // Crop fills the 3:4 cell and trims the edges of images with other proportions. The post
        // title becomes the image's accessibility description.
        AsyncImage(
            model = post.mediaUrl,
            contentDescription = post.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The play mark is drawn after the image, so it sits on top of it, and only for posts
        // flagged as video.
        if (post.isVideo) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Video",
                modifier = Modifier.padding(4.dp).size(18.dp),
                tint = pureWhite,
            )
        }
    }
}
