package com.example.waijep.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.OnyxBlack
import com.example.ui.theme.OnyxCard
import com.example.ui.theme.OnyxCardBorder
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.waijep.model.Comment
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.UserProfile
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.InlineVideoPlayer
import com.example.waijep.ui.feed.CommentsBottomSheetSingletons

/**
 * A grid item full screen: its media, like and comment counts, caption and comment thread, with a
 * field to comment as [profile]. One's own comments can be edited; a null [onDelete] hides delete.
 */
@Composable
fun MediaViewerDialog(
    item: GridMediaItem,
    comments: List<Comment>,
    profile: UserProfile,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit,
    onEdit: (commentId: String, text: String) -> Unit,
    onDelete: (() -> Unit)?,
    onLike: () -> Unit = {},
) {
    val text = remember { mutableStateOf("") }
    // Id of the own comment being edited; null while writing a new one.
    val editingId = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize().testTag("media_viewer"), color = OnyxBlack) {
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("media_viewer_close_btn")) {
                        Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = PureWhite)
                    }
                    Text(item.timestamp, color = SlateGrey, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    if (onDelete != null) {
                        IconButton(onClick = { confirmDelete.value = true }, modifier = Modifier.testTag("media_viewer_delete_btn")) {
                            Icon(Icons.Default.Delete, contentDescription = "Eliminar", tint = PureWhite)
                        }
                    }
                }
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    item {
                        if (item.isVideo && item.videoUrl != null) {
                            InlineVideoPlayer(url = item.videoUrl, modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f))
                        } else {
                            AsyncImage(
                                model = item.mediaUrl,
                                contentDescription = item.title,
                                modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f).background(OnyxCard),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp)) {
                            IconButton(onClick = onLike, modifier = Modifier.testTag("media_viewer_like_btn")) {
                                Icon(
                                    if (item.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = "Me gusta",
                                    tint = if (item.isLiked) Color(0xFFFF4D6D) else PureWhite,
                                )
                            }
                            Text("${item.likesCount} me gusta · ${item.commentsCount} comentarios", color = PureWhite, fontSize = 13.sp)
                        }
                        if (item.caption.isNotBlank()) {
                            Text(item.caption, color = PureWhite, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp))
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    items(comments, key = { it.id }) { c ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("media_comment_${c.id}"),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Avatar(c.authorAvatarUrl, c.authorName, 30.dp)
                            Spacer(Modifier.width(8.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(c.authorName, color = PureWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text(c.content, color = PureWhite, fontSize = 13.sp)
                            }
                            if (c.authorId == "current_user") {
                                TextButton(onClick = { editingId.value = c.id; text.value = c.content }) {
                                    Text("Editar", color = ElectricCyan, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(profile.avatarUrl, profile.fullName, 32.dp)
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.weight(1f).testTag("media_comment_input"),
                        placeholder = CommentsBottomSheetSingletons.placeholderLambda,
                        singleLine = true,
                        shape = RoundedCornerShape(20.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = PureWhite, unfocusedTextColor = PureWhite,
                            focusedBorderColor = ElectricCyan, unfocusedBorderColor = OnyxCardBorder,
                        ),
                    )
                    IconButton(
                        onClick = {
                            val id = editingId.value
                            if (id != null) onEdit(id, text.value.trim()) else onSend(text.value.trim())
                            editingId.value = null
                            text.value = ""
                        },
                        enabled = text.value.isNotBlank(),
                        modifier = Modifier.testTag("media_comment_send_btn"),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", tint = ElectricCyan)
                    }
                }
            }
            if (confirmDelete.value && onDelete != null) {
                AlertDialog(
                    onDismissRequest = { confirmDelete.value = false },
                    confirmButton = {
                        TextButton(
                            onClick = { confirmDelete.value = false; onDelete() },
                            modifier = Modifier.testTag("media_viewer_delete_confirm_btn"),
                        ) { Text("Eliminar") }
                    },
                    dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancelar") } },
                    title = { Text("¿Eliminar publicación?") },
                    text = { Text("Esta acción no se puede deshacer.") },
                    containerColor = OnyxCard,
                )
            }
        }
    }
}
