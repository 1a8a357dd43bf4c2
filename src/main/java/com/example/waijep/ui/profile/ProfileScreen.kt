/*
 * Builds a stateless profile page in Jetpack Compose, taking all of its data from a UserProfile
 * and a list of Highlight values and reporting every tap through callback parameters.
 * ProfileScreen stacks its sections as items of one LazyColumn, in this order: a toolbar,
 * ProfileTopHeader with avatar and stats, ProfileMiddleSection with name, handle and bio,
 * ProfileHighlightsRow, the board as rows of three GridMediaThumbnail cells, and a footer. The
 * screen keeps no state, so what it shows changes only when the caller passes new values.
 */
package com.example.waijep.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.OnyxBlack
import com.example.ui.theme.OnyxCard
import com.example.ui.theme.OnyxCardBorder
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.ui.theme.SlateGreyLight
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.UserProfile
import com.example.waijep.model.VerificationTier
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.VerificationBadge
import com.example.waijep.ui.components.effectiveVerificationTier

/**
 * Every callback defaults to an empty lambda, so a caller wires only the events it handles. The
 * others do nothing when tapped.
 */
@Composable
fun ProfileScreen(
    profile: UserProfile,
    onEditProfileClick: () -> Unit = {},
    onShareProfileClick: () -> Unit = {},
    onAddHighlightClick: () -> Unit = {},
    highlights: List<Highlight> = emptyList(),
    onHighlightClick: (Highlight) -> Unit = {},
    onHighlightLongClick: (Highlight) -> Unit = {},
    onMediaClick: (GridMediaItem) -> Unit = {},
    onLogoutClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onFollowersClick: () -> Unit = {},
    onFollowingClick: () -> Unit = {},
    onEventsClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // One LazyColumn holds the whole page, so the header and grid scroll together, and only the
    // grid rows on screen are composed. The 20dp bottom padding keeps the footer clear of the
    // bottom edge.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(OnyxBlack)
            .testTag("profile_screen_lazy_column"),
        contentPadding = PaddingValues(bottom = 20.dp)
    ) {
        // Top action toolbar (Edit, Share, Settings)
        item {
            // Arrangement.End pushes the three buttons to the right edge of the full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The test tags on these buttons are what UI tests look up. The Spanish strings
                // are content descriptions read by accessibility services.
                IconButton(
                    onClick = onEditProfileClick,
                    modifier = Modifier.testTag("edit_profile_button")
                ) {
                    Icon(Icons.Default.Edit, "Editar Perfil", tint = SlateGreyLight)
                }
                IconButton(
                    onClick = onShareProfileClick,
                    modifier = Modifier.testTag("share_profile_button")
                ) {
                    Icon(Icons.Default.Share, "Compartir", tint = SlateGreyLight)
                }
                IconButton(onClick = onSettingsClick, modifier = Modifier.testTag("profile_settings_btn")) {
                    Icon(Icons.Default.Settings, "Ajustes de la App", tint = SlateGreyLight)
                }
            }
        }

        // Header & Stats / Bio section
        item {
            // Each stat column in the header gets its own callback, so followers, following and
            // events can open different destinations.
            ProfileTopHeader(
                profile = profile, 
                onFollowersClick = onFollowersClick, 
                onFollowingClick = onFollowingClick, 
                onEventsClick = onEventsClick
            )
        }

        item {
            ProfileMiddleSection(profile = profile)
        }

        // Stories / Highlights Row
        item {
            ProfileHighlightsRow(
                highlights = highlights,
                onAddHighlightClick = onAddHighlightClick,
                onHighlightClick = onHighlightClick,
                onHighlightLongClick = onHighlightLongClick
            )
        }

        // Grid framed posts
        // Splits the board into rows of three, and the last row may be short. For example, 7 items
        // give rows of 3, 3 and 1. An empty board gives no rows, so the highlights are followed
        // directly by the footer.
        val gridRows = profile.boardItems.chunked(3)
        
        // The key joins the row's item ids with "-", so ids a, b and c give "a-b-c". Compose can
        // keep a row's state while the same items stay in the same row. Adding one item at the
        // front shifts every item over by one cell, so every row gets a new key.
        items(gridRows, key = { row -> row.joinToString("-") { it.id } }) { rowItems ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Cell 1
                val item1 = rowItems.getOrNull(0)
                // Each of the three cells takes weight 1f, and the row has 3dp spacing, so filled
                // cells share the width equally. Absent cells are filled with Spacer below.
                if (item1 != null) {
                    GridMediaThumbnail(
                        item = item1,
                        onClick = { onMediaClick(item1) },
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // A Spacer with the same weight holds the empty slot in a short last row. A
                    // lone item therefore keeps one-third width instead of stretching across the
                    // row. A row of 1 item lays out as a thumbnail and two spacers.
                    Spacer(modifier = Modifier.weight(1f))
                }

                // Cell 2
                val item2 = rowItems.getOrNull(1)
                // The second cell uses the same pattern. It is empty only in a last row with one
                // item.
                if (item2 != null) {
                    GridMediaThumbnail(
                        item = item2,
                        onClick = { onMediaClick(item2) },
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    Spacer(modifier = Modifier.weight(1f))
                }

                // Cell 3
                val item3 = rowItems.getOrNull(2)
                // The third cell is empty whenever the board size is not a multiple of three.
                if (item3 != null) {
                    GridMediaThumbnail(
                        item = item3,
                        onClick = { onMediaClick(item3) },
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }

        // Footer with version information text
        item {
            // The footer is always the last item, even when the board is empty.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Alphas of 0.25 and 0.15 make these two lines faint against the black
                    // background.
                    Text(
                        text = "WAIFAY EXCLUSIVE EVENT INVITATION PLATFORM",
                        color = SlateGreyLight.copy(alpha = 0.25f),
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.8.sp
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "Version 1.5.0 Premium Experience Build",
                        color = SlateGreyLight.copy(alpha = 0.15f),
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 7.5.sp
                    )
                }
            }
        }
    }
}

/**
 * The avatar has a fixed 88dp width. After a 20dp gap, the stats row takes the remaining width
 * through weight 1f and spreads its three columns with SpaceAround.
 */
@Composable
fun ProfileTopHeader(
    profile: UserProfile,
    onFollowersClick: () -> Unit = {},
    onFollowingClick: () -> Unit = {},
    onEventsClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar with a cyan ring
        Box(
            modifier = Modifier.size(88.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The cyan ring is requested through the border modifier given to Avatar. The modifier
            // also carries the test tag used to find the image.
            Avatar(
                url = profile.avatarUrl,
                name = profile.fullName,
                size = 88.dp,
                modifier = Modifier
                    .border(2.5.dp, ElectricCyan, CircleShape)
                    .testTag("profile_avatar_image")
            )
        }

        Spacer(modifier = Modifier.width(20.dp))

        // Complete Statistics stack
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Counts arrive as strings and are shown exactly as given. Any shortening or
            // formatting happens before this point.
            ProfileStatColumn(
                count = profile.followersCount,
                label = "Seguidores",
                testTag = "stat_followers",
                onClick = onFollowersClick
            )
            ProfileStatColumn(
                count = profile.connectionsCount,
                label = "Siguiendo",
                testTag = "stat_connections",
                onClick = onFollowingClick
            )
            ProfileStatColumn(
                count = profile.eventsCount,
                label = "Eventos",
                testTag = "stat_events",
                onClick = onEventsClick
            )
        }
    }
}

/**
 * onClick is nullable so a stat can be shown without being interactive. ProfileTopHeader always
 * passes a lambda, so its three columns are always clickable.
 */
@Composable
fun ProfileStatColumn(
    count: String,
    label: String,
    testTag: String,
    onClick: (() -> Unit)? = null
) {
    // then() adds clickable only when onClick is non-null. With null, the column has no ripple and
    // no click semantics. The test tag is applied either way.
    Column(
        modifier = Modifier
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = count,
            color = PureWhite,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = label,
            color = SlateGreyLight,
            fontSize = 11.5.sp
        )
    }
}

/**
 * The name, optional verification badge, handle and bio are stacked left-aligned with the same
 * 18dp side padding as the header.
 */
@Composable
fun ProfileMiddleSection(
    profile: UserProfile,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = profile.fullName,
                color = ElectricCyan,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("profile_full_name")
            )
            // The badge tier comes from effectiveVerificationTier, given both the isVerified flag
            // and the stored tier. The 6dp gap and the badge are composed only when the resulting
            // tier is not NONE.
            val tier = effectiveVerificationTier(profile.isVerified, profile.verificationTier)
            if (tier != VerificationTier.NONE) {
                Spacer(modifier = Modifier.width(6.dp))
                VerificationBadge(tier = tier, size = 17.dp)
            }
        }
        
        // The handle is shown as stored, with nothing added.
        Text(
            text = profile.handle,
            color = SlateGrey,
            fontSize = 12.5.sp,
            modifier = Modifier.padding(top = 2.dp)
        )

        Spacer(modifier = Modifier.height(8.dp))

        // The bio has no maxLines, so a long bio wraps and makes this item taller.
        Text(
            text = profile.bio,
            color = PureWhite,
            fontSize = 13.5.sp,
            lineHeight = 19.sp,
            modifier = Modifier.testTag("profile_bio_text")
        )
    }
}

/**
 * The OptIn is required because combinedClickable, used for the tap and long-press on each
 * highlight, is marked experimental in this Foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProfileHighlightsRow(
    highlights: List<Highlight>,
    onAddHighlightClick: () -> Unit = {},
    onHighlightClick: (Highlight) -> Unit = {},
    onHighlightLongClick: (Highlight) -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The add button is the first item, and the highlights follow in list order. Highlight ids
        // are the item keys, so each id must be unique in the list, because Compose rejects
        // duplicate keys in a lazy list.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.testTag("profile_highlights_row")
        ) {
            // 1. "Nuevo" Add Story Button (Circle card with Plus)
            item {
                // The "Nuevo" button is composed even when highlights is empty, so the row always
                // shows at least this one entry.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clickable { onAddHighlightClick() }
                ) {
                    // Clipping comes before background, so the fill is drawn as a circle. The
                    // border is drawn with the same CircleShape after the fill.
                    Box(
                        modifier = Modifier
                            .size(62.dp)
                            .clip(CircleShape)
                            .background(OnyxCard)
                            .border(1.dp, OnyxCardBorder, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Add,
                            contentDescription = "Nueva Historia",
                            tint = ElectricCyan,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Nuevo",
                        color = SlateGrey,
                        fontSize = 11.sp
                    )
                }
            }

            // 2. Existing highlights
            items(highlights, key = { it.id }) { highlight ->
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .combinedClickable(
                            onClick = { onHighlightClick(highlight) },
                            onLongClick = { onHighlightLongClick(highlight) }
                        )
                ) {
                    // Custom Cyan / Blue ring surrounding the story cover image
                    AsyncImage(
                        model = highlight.coverUrl,
                        contentDescription = highlight.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(62.dp)
                            .clip(CircleShape)
                            .border(2.dp, ElectricCyan, CircleShape)
                            .background(OnyxCard)
                    )
                    // The 6dp gap and 11sp label match the add button, so the labels of all
                    // entries line up.
                    Spacer(modifier = Modifier.height(6.dp))
                    // The title is limited to one line and ends with an ellipsis when it is cut.
                    Text(
                        text = highlight.title,
                        color = PureWhite,
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * The caller's modifier comes first, so the grid's weight sets the width. aspectRatio(1f) then
 * makes the height equal to that width. clip comes before background and clickable, so the fill
 * and the touch ripple both stay inside the rounded corners. The test tag includes the item id, so
 * tests can target one cell.
 */
@Composable
fun GridMediaThumbnail(
    item: GridMediaItem,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(OnyxCard)
            .clickable { onClick() }
            .testTag("grid_media_item_${item.id}"),
        contentAlignment = Alignment.Center
    ) {
        // Core Picture
        AsyncImage(
            model = item.mediaUrl,
            contentDescription = item.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Video Play overlay indicator (if media item is video)
        if (item.isVideo) {
            // The play icon sits in the top-end corner on a 75 percent black circle and is drawn
            // only when isVideo is true.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(OnyxBlack.copy(alpha = 0.75f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = "Video",
                    tint = ElectricCyan,
                    modifier = Modifier.size(14.dp)
                )
            }

            // Video Duration indicator on bottom end corner
            item.durationText?.let { durationText ->
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(OnyxBlack.copy(alpha = 0.8f))
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    // The duration label appears only for a video whose durationText is non-null.
                    // A non-video item's durationText is never shown.
                    Text(
                        text = durationText,
                        color = PureWhite,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Like count badge on bottom start corner
        if (item.likesCount > 0) {
            // The likes badge is hidden when likesCount is zero or less. It sits at bottom-start,
            // so it never overlaps the duration label at bottom-end.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(OnyxBlack.copy(alpha = 0.75f))
                    .padding(horizontal = 4.dp, vertical = 2.dp)
            ) {
                // The label is the symbol from the escape, a space, then the count. A count of 12
                // shows the symbol followed by " 12".
                Text(
                    text = "\u2665 ${item.likesCount}",
                    color = PureWhite,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
