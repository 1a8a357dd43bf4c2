/*
 * Renders the feed's horizontal story strip from a list of story groups. StoriesRow splits the
 * list into the viewer's own group and everyone else's. It always puts a "Tu historia" circle
 * first, then one circle per other author. Both kinds are drawn by StoryCircle, which takes a ring
 * colour decision, an optional "+" badge and two separate click callbacks. The row keeps no state
 * of its own and only passes taps upward through onAddStory and onOpenStories.
 */
package com.example.waijep.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.OnAccent
import com.example.ui.theme.OnyxBlack
import com.example.ui.theme.OnyxCardBorder
import com.example.ui.theme.SlateGreyLight
import com.example.waijep.model.StoryGroup
import com.example.waijep.ui.components.Avatar

/**
 * Fila horizontal de historias:
 *  - "Tu historia": si ya publicaste, tocar el aro abre tu historia; si no,
 *    crea una. El "+" siempre permite añadir otra.
 *  - Después, las historias de los demás. Aro cian = no vista.
 */
@Composable
fun StoriesRow(
    stories: List<StoryGroup>,
    myName: String,
    myAvatarUrl: String,
    onAddStory: () -> Unit,
    onOpenStories: (StoryGroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the first group flagged isMine is used. With none, mine is null, so the first circle
    // gets a grey ring and a tap on it creates a story.
    val mine = stories.firstOrNull { it.isMine }
    // Every isMine group is excluded here, so a second own group would appear nowhere in the row.
    val others = stories.filter { !it.isMine }
    LazyRow(
        modifier = modifier.fillMaxWidth().testTag("stories_row"),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // This item is emitted even when stories is empty, so the row always shows at least the
        // viewer's own circle.
        item {
            StoryCircle(
                label = "Tu historia",
                avatarUrl = myAvatarUrl,
                name = myName,
                hasUnseen = mine?.hasUnseen ?: false,
                showRing = mine != null,
                showAddBadge = true,
                onClick = {
                    // Con historia propia, tocar el aro la muestra; sin ella, crea una.
                    if (mine != null) onOpenStories(mine) else onAddStory()
                },
                onAddClick = onAddStory,
                tag = "story_mine",
            )
        }
        // Keys come from authorId, so each author may appear at most once among others; LazyRow
        // rejects duplicate keys at runtime.
        items(others, key = { it.authorId }) { group ->
            StoriesRowItem(group, onOpenStories)
        }
    }
}

/**
 * Another author's circle: cyan ring while one of the stories is unseen, grey after; no "+"
 * badge. A tap opens the group.
 */
@Composable
private fun StoriesRowItem(group: StoryGroup, onOpenStories: (StoryGroup) -> Unit) {
    // showRing is fixed to true, so the ring colour depends on hasUnseen alone. onAddClick is a
    // no-op because the badge is hidden.
    StoryCircle(
        label = group.authorName,
        avatarUrl = group.authorAvatarUrl,
        name = group.authorName,
        hasUnseen = group.hasUnseen,
        showRing = true,
        showAddBadge = false,
        onClick = { onOpenStories(group) },
        onAddClick = {},
        tag = "story_${group.authorId}",
    )
}

/**
 * Lays out one 68dp-wide column: a 64dp ring with the avatar inside, an optional badge over its
 * lower-right corner, and a one-line label below.
 */
@Composable
private fun StoryCircle(
    label: String,
    avatarUrl: String,
    name: String,
    hasUnseen: Boolean,
    showRing: Boolean,
    showAddBadge: Boolean,
    onClick: () -> Unit,
    onAddClick: () -> Unit,
    tag: String,
) {
    Column(
        modifier = Modifier.width(68.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // BottomEnd alignment pins the badge to the ring's lower-right corner. The badge is drawn
        // last and sits on top, so taps where they overlap reach onAddClick rather than onClick.
        Box(contentAlignment = Alignment.BottomEnd) {
            // Aro externo: cian si hay historia no vista, gris en cualquier otro caso.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .border(
                        2.dp,
                        if (showRing && hasUnseen) ElectricCyan else OnyxCardBorder,
                        CircleShape,
                    )
                    .padding(4.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onClick)
                    .testTag(tag),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 2dp border is drawn inside the 64dp box, and the 4dp padding then shrinks
                // the content to 64 − 2×4 = 56dp, matching this avatar size. Because clip,
                // clickable and testTag come after the padding, only this inner 56dp circle
                // responds to taps, not the ring band.
                Avatar(avatarUrl, name, 56.dp)
            }
            // Badge "+" de "Añadir historia".
            if (showAddBadge) {
                // The badge has its own clickable, separate from the ring's, so "+" always adds a
                // story even when the ring would open one.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(ElectricCyan)
                        .border(2.dp, OnyxBlack, CircleShape)
                        .clickable(onClick = onAddClick)
                        .testTag("story_add_badge"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Añadir historia",
                        modifier = Modifier.size(14.dp),
                        tint = OnAccent,
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // fillMaxWidth bounds the label to the 68dp column, so a long author name is cut to one
        // line with an ellipsis.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = SlateGreyLight,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
