/*
 * Shows one feed post's comments in a modal bottom sheet and collects a new comment from the
 * current user. The caller supplies the post, its comments and the profile shown beside the input.
 * The sheet only reads these and reports back through callbacks: onDismiss fires from both the
 * outside-tap request and the close button, and onSend receives the new text. The draft is the
 * only state held here, and it is keyed to the post id.
 */
package com.example.waijep.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onyxCard
import com.example.ui.theme.onyxCardBorder
import com.example.ui.theme.onyxSurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.model.Comment
import com.example.waijep.model.FeedPost
import com.example.waijep.model.UserProfile
import com.example.waijep.ui.components.Avatar

/**
 * A post's comment thread, in the order given, with an input that hands the trimmed text to onSend.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsBottomSheet(
    post: FeedPost,
    comments: List<Comment>,
    profile: UserProfile,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit
) {
    // Keyed on post.id, so if the sheet is reused for a different post, remember recomputes and
    // the draft starts empty instead of carrying over text typed for the previous post; for the
    // same post, the draft survives recomposition.
    var text by remember(post.id) { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = onyxSurface,
        modifier = Modifier.testTag("comments_sheet")
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("Comentarios", color = pureWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Publicación de ${post.authorName}", color = slateGrey, fontSize = 11.sp)
                }
                IconButton(onClick = onDismiss, content = CommentsBottomSheetSingletons.closeIconLambda)
            }
            // The 360dp cap makes a long thread scroll inside this list, so the input row below
            // stays inside the sheet.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // With no comments, a single hint item is added; the items call below then adds
                // nothing, so the list holds only the hint.
                if (comments.isEmpty()) {
                    item {
                        Text(
                            "Aún no hay comentarios. Sé el primero en comentar.",
                            color = slateGrey, fontSize = 13.sp,
                            modifier = Modifier.padding(vertical = 24.dp)
                        )
                    }
                }
                // Rows are keyed by comment id so each keeps its identity when comments are added
                // or reordered; LazyColumn throws if two comments share an id.
                items(comments, key = { it.id }) { c ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("comment_${c.id}")) {
                        Avatar(url = c.authorAvatarUrl, name = c.authorName, size = 34.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            // Author and timestamp share one grey line with a bullet between them;
                            // the timestamp is interpolated as it comes, with no formatting here.
                            Text("${c.authorName} • ${c.timestamp}", color = slateGrey, fontSize = 11.sp)
                            Text(c.content, color = pureWhite, fontSize = 13.5.sp)
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(url = profile.avatarUrl, name = profile.fullName, size = 34.dp)
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the field all width left after the avatar and send button;
                // maxLines = 4 lets it grow to four lines before it scrolls.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f).testTag("comment_input"),
                    placeholder = CommentsBottomSheetSingletons.placeholderLambda,
                    shape = RoundedCornerShape(10.dp),
                    maxLines = 4,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = pureWhite,
                        unfocusedTextColor = pureWhite,
                        focusedContainerColor = onyxCard,
                        unfocusedContainerColor = onyxCard,
                        focusedBorderColor = electricCyan,
                        unfocusedBorderColor = onyxCardBorder
                    )
                )
                // Sends the trimmed text and then clears the draft, e.g. "  hola " is sent as
                // "hola". The button is enabled only when the text is not blank, so an
                // all-whitespace draft never reaches onSend as an empty string.
                IconButton(
                    onClick = { onSend(text.trim()); text = "" },
                    enabled = text.isNotBlank(),
                    modifier = Modifier.testTag("comment_send_btn")
                ) {
                    // The tint uses the same isNotBlank test as enabled, so the icon is cyan
                    // exactly when a tap would send.
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", tint = if (text.isNotBlank()) electricCyan else slateGrey)
                }
            }
        }
    }
}
