/*
 * Shows a modal bottom sheet for sharing one post. The top row shows the link on a single line,
 * with a button that copies it to the clipboard and confirms with a toast. Below it is a list of
 * the given conversations, each with a send button. Pressing send records that conversation's id
 * in state kept for as long as the sheet stays composed, then calls onSend. The recorded id
 * disables that row's button and changes its label, so one open sheet sends to each chat at most
 * once. Dismissal is left to the caller through onDismiss.
 */
package com.example.waijep.ui.wips

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxCard
import com.example.ui.theme.onyxSurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.model.ConversationItem
import com.example.waijep.ui.components.Avatar

/**
 * Sends a post into chats: copy its link, or pick conversations one by one (each is sent once).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareSheet(
    link: String,
    conversations: List<ConversationItem>,
    onSend: (ConversationItem) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // This list is remembered only while the sheet stays composed, so reopening the sheet enables
    // every button again. Because it is a snapshot state list, adding an id recomposes the rows
    // that read it.
    val sent = remember { mutableStateListOf<String>() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = onyxSurface,
        modifier = Modifier.testTag("share_sheet")
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            Text("Compartir publicación", color = pureWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the link fill whatever width the copy button leaves. The
                // ellipsis keeps a long link on one line, so the button is never pushed off the
                // row.
                Text(link, color = slateGrey, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(link))
                        Toast.makeText(context, "Enlace copiado", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.testTag("share_copy_link")
                ) { Text("Copiar enlace", fontSize = 12.sp) }
            }
            // An empty list shows this hint, but the LazyColumn below is still composed, just with
            // no rows.
            if (conversations.isEmpty()) {
                Text("Aún no tienes chats.", color = slateGrey, fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp))
            }
            // The list is capped at 360dp tall, and longer lists scroll inside the sheet.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // Keying rows by id ties each row to its conversation if the list changes. Ids
                // must be unique within the list, because LazyColumn rejects duplicate keys.
                items(conversations, key = { it.id }) { conv ->
                    val done = conv.id in sent
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(url = conv.avatarUrl, name = conv.name, size = 38.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(conv.name, color = pureWhite, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // The id is recorded before onSend runs, so the row shows as sent once
                        // pressed, whatever onSend does afterwards.
                        Button(
                            onClick = { sent.add(conv.id); onSend(conv) },
                            enabled = !done,
                            modifier = Modifier.testTag("share_send_${conv.id}"),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = electricCyan,
                                contentColor = onAccent,
                                disabledContainerColor = onyxCard,
                                disabledContentColor = slateGrey
                            )
                        ) { Text(if (done) "Enviado" else "Enviar", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}
