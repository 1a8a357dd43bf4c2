/*
 * Shows one author's stories full screen in a dialog, one item at a time. The screen has a
 * progress strip, an author header and a caption. It also shows either reply and like controls or
 * a plain like count. A single remembered index picks the shown item. Tap zones, the image timer
 * and video completion all move that index through showNextStory and showPreviousStory, and
 * stepping past the last item calls onDismiss. A LaunchedEffect keyed on the item and the
 * delete-confirm flag reports each shown item through onSeen and runs the five-second image timer.
 * Likes are tracked locally for each item and reported through onLike.
 */
package com.example.waijep.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.ui.theme.ElectricCyan
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.StoryItem
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.InlineVideoPlayer
import kotlinx.coroutines.delay

/**
 * Background of the delete confirmation dialog. The two internal colors below are visible to the
 * rest of the module.
 */
private val OnyxCard = Color(0xFF202024)
internal val SlateGreyLight = Color(0xFFAEB0B6)
internal val PureWhite = Color(0xFFFFFFFF)

/**
 * onSeen gets an item id each time an item starts showing. onLike gets the id and the new liked
 * state, onReply gets trimmed reply text, and onDelete gets the id of the confirmed item.
 * onDismiss runs on close, after the last item, after a delete and when the group is empty.
 */
@Composable
fun StoryViewerDialog(
    group: StoryGroup,
    onDismiss: () -> Unit,
    onSeen: (String) -> Unit,
    onLike: (String, Boolean) -> Unit = { _, _ -> },
    onReply: (String) -> Unit = {},
    onDelete: (String) -> Unit = {}
) {
    // An empty group has nothing to show, so the viewer closes at once instead of indexing into an
    // empty list.
    if (group.items.isEmpty()) {
        onDismiss()
        return
    }
    // Remembered without keys, so the start position is computed only on first composition. For
    // isViewed values [true, false, false] it starts at 1. If all items are viewed, indexOfFirst
    // returns -1 and it starts at 0.
    val index = remember {
        val firstUnseen = group.items.indexOfFirst { !it.isViewed }
        mutableIntStateOf(if (firstUnseen >= 0) firstUnseen else 0)
    }
    // Clamped so an index past the end still shows the last item; for example, index 3 with two
    // items shows item 1.
    val item = group.items[index.intValue.coerceIn(0, group.items.size - 1)]
    // True while the delete confirmation is open; it holds auto-advance for both images and
    // videos.
    val confirmDeleteOpen = remember { mutableStateOf(false) }

    // Restarts when the item changes or when the confirm dialog opens or closes. Each restart
    // cancels the pending delay, so closing the confirm gives an image a fresh five seconds, and
    // onSeen fires again for the same item.
    LaunchedEffect(item.id, confirmDeleteOpen.value) {
        onSeen(item.id)
        // Videos advance from onCompleted rather than from this timer.
        if (!item.isVideo && !confirmDeleteOpen.value) {
            delay(5000)
            showNextStory(group, onDismiss, index)
        }
    }

    // Clicks outside do not close the viewer, and it fills the window instead of using the
    // platform dialog width. Back press still reaches onDismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Later children of this Box draw over earlier ones: media first, then the tap layer,
        // header, confirm dialog, bottom bar and caption.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black).testTag("story_viewer")) {
            if (item.isVideo) {
                // With looping off, the end of the video triggers onCompleted, which advances the
                // same way a right-side tap does.
                InlineVideoPlayer(
                    url = item.mediaUrl,
                    modifier = Modifier.fillMaxSize(),
                    loop = false,
                    onCompleted = remember(group, onDismiss) {
                        {
                            // Held while the delete confirm is open, so it deletes the story it
                            // was opened on.
                            if (!confirmDeleteOpen.value) showNextStory(group, onDismiss, index)
                        }
                    }
                )
            } else {
                AsyncImage(
                    model = item.mediaUrl,
                    contentDescription = "Historia",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }

            // A transparent full-size layer that catches taps over the media. Keying it on item.id
            // restarts the gesture handler for each item.
            Box(
                modifier = Modifier.fillMaxSize().pointerInput(item.id) {
                    // Tapping the left third goes back, anywhere else goes forward
                    detectTapGestures { offset ->
                        if (offset.x < size.width / 3) {
                            showPreviousStory(index)
                        } else {
                            showNextStory(group, onDismiss, index)
                        }
                    }
                }
            )

            Column(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One segment per item, filled up to and including the current one. With five
                    // items at index 2, the first three are ElectricCyan and the last two are
                    // faded white.
                    group.items.forEachIndexed { itemIndex, _ ->
                        val color = if (itemIndex <= index.intValue) ElectricCyan else Color.White.copy(alpha = 0.3f)
                        Box(
                            modifier = Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(color)
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Avatar(group.authorAvatarUrl, group.authorName, 34.dp)
                        Spacer(Modifier.width(8.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                text = group.authorName,
                                color = PureWhite,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(item.timestamp, color = SlateGreyLight, fontSize = 11.sp)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The delete button appears only when item.isMine is true; it only opens
                        // the confirmation, and the actual delete happens there.
                        if (item.isMine) {
                            IconButton(
                                onClick = { confirmDeleteOpen.value = true },
                                modifier = Modifier.testTag("story_delete_btn")
                            ) {
                                Icon(Icons.Default.Delete, contentDescription = "Eliminar", tint = PureWhite)
                            }
                        }
                        IconButton(onClick = onDismiss, modifier = Modifier.testTag("story_close_btn")) {
                            Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = PureWhite)
                        }
                    }
                }
            }

            // Confirm clears the flag, calls onDelete with the current item id, then closes the
            // whole viewer. Cancel or an outside dismissal only clears the flag, which restarts
            // the effect and the image timer.
            if (confirmDeleteOpen.value) {
                AlertDialog(
                    onDismissRequest = { confirmDeleteOpen.value = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                confirmDeleteOpen.value = false
                                onDelete(item.id)
                                onDismiss()
                            },
                            modifier = Modifier.testTag("story_delete_confirm_btn")
                        ) { Text("Eliminar") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmDeleteOpen.value = false }) {
                            Text("Cancelar")
                        }
                    },
                    title = { Text("¿Eliminar historia?") },
                    text = { Text("Esta acción no se puede deshacer.") },
                    containerColor = OnyxCard
                )
            }

            // Keyed on item.id, so each item starts from its own isLiked and likesCount. Local
            // toggles last only while that item is shown; returning to the item later starts again
            // from its fields.
            val reactedState = remember(item.id) { mutableStateOf(item.isLiked) }
            val countState = remember(item.id) { mutableIntStateOf(item.likesCount) }
            // Own items show only the like count, while other items get the reply field plus send
            // and like buttons. Both bars sit 64dp up when a caption exists, so they stay clear of
            // the caption strip.
            if (item.isMine) {
                Row(
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(end = 12.dp, bottom = if (item.caption.isNotBlank()) 64.dp else 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "♥ ${countState.intValue}",
                        color = PureWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                Row(
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(end = 12.dp, bottom = if (item.caption.isNotBlank()) 64.dp else 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A reply goes to the story's author; the field empties once it is sent.
                    val replyText = remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = replyText.value,
                        onValueChange = { replyText.value = it },
                        modifier = Modifier.width(220.dp).testTag("story_reply_input"),
                        placeholder = { Text("Responder...", color = SlateGreyLight, fontSize = 13.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = PureWhite, unfocusedTextColor = PureWhite)
                    )
                    // Sends the trimmed text, so "  hi " becomes "hi", then clears the field. The
                    // button is disabled while the text is blank, so this never sends an empty
                    // reply.
                    IconButton(
                        onClick = {
                            onReply(replyText.value.trim())
                            replyText.value = ""
                        },
                        enabled = replyText.value.isNotBlank(),
                        modifier = Modifier.testTag("story_reply_send_btn")
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", tint = PureWhite)
                    }
                    // Flips the local liked state and moves the count by one, then reports the new
                    // state. For example, false/10 becomes true/11, and a second tap returns to
                    // false/10.
                    IconButton(
                        onClick = {
                            reactedState.value = !reactedState.value
                            countState.intValue += if (reactedState.value) 1 else -1
                            onLike(item.id, reactedState.value)
                        },
                        modifier = Modifier.testTag("story_like_btn")
                    ) {
                        Icon(
                            if (reactedState.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = "Me gusta",
                            tint = if (reactedState.value) Color(0xFFFF4D6D) else PureWhite
                        )
                    }
                }
            }

            // Drawn last, so the caption strip covers the bottom of the media and sits below the
            // raised bottom bar.
            if (item.caption.isNotBlank()) {
                Text(
                    text = item.caption,
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    color = PureWhite,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * Moves forward one item, or on the last item calls onDismiss instead. With three items, a call at
 * index 2 leaves the index at 2 and calls onDismiss.
 */
private fun showNextStory(group: StoryGroup, onDismiss: () -> Unit, index: MutableIntState) {
    if (index.intValue < group.items.size - 1) {
        index.intValue += 1
    } else {
        onDismiss()
    }
}

/**
 * At index 0 nothing changes: there is no wraparound and no dismissal.
 */
private fun showPreviousStory(index: MutableIntState) {
    if (index.intValue > 0) {
        index.intValue -= 1
    }
}
