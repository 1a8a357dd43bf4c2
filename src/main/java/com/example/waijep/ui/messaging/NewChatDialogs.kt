/*
 * Three Compose dialogs for starting conversations: one picks a user (or a phone number) for a
 * direct chat, one names a group and collects members, and one adds members to an existing chat.
 * Each keeps its query or selection in remembered state and reaches data only through the caller's
 * suspend lambdas, which run inside LaunchedEffect. The two group dialogs share FriendPicker and
 * the same toggle-by-handle rule, and they report their picks as handle strings rather than
 * AppUser objects. No dialog closes itself; the caller decides what happens after onDismiss,
 * onPick, onCreate or onAdd.
 */
package com.example.waijep.ui.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onyxCard
import com.example.ui.theme.onyxCardBorder
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.model.AppUser
import kotlinx.coroutines.delay

/** Single-search picker for starting a direct message by username. */
@Composable
fun NewDirectChatDialog(
    title: String = "Nuevo mensaje directo",
    onPickPhone: ((String) -> Unit)? = null,
    onDismiss: () -> Unit,
    onSearch: suspend (String) -> List<AppUser>,
    onPick: (AppUser) -> Unit
) {
    // Holds the raw text as typed, including any leading "@" or spaces; it is normalized only
    // where it is read.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<AppUser>>(emptyList()) }
    // Drives the "Buscando..." row and is set before the debounce wait, so the indicator already
    // shows during the 300 ms pause.
    var searching by remember { mutableStateOf(false) }

    // Debounce: search while typing (>=2 chars).
    LaunchedEffect(query) {
        // Example: "  @an " becomes "an", which meets the two-character minimum, while "@a"
        // becomes "a" and is rejected.
        val q = query.trim().removePrefix("@")
        // Clears earlier matches so that a query shortened below two characters does not keep
        // showing results from a longer one.
        if (q.length < 2) { results = emptyList(); searching = false; return@LaunchedEffect }
        searching = true
        // Because the effect is keyed on query, each keystroke cancels the running coroutine,
        // usually during this delay. Only a query left unchanged for 300 ms reaches onSearch.
        delay(300)
        // Replaces the whole list with the latest response, so results always belong to the most
        // recent completed query.
        results = onSearch(q)
        searching = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = { TextButton(onClick = onDismiss) { } },
        title = { Text(title, color = pureWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    placeholder = { Text("Buscar por nombre o @usuario") },
                    modifier = Modifier.fillMaxWidth().testTag("new_chat_search_input"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = pureWhite, unfocusedTextColor = pureWhite,
                        focusedContainerColor = onyxCard, unfocusedContainerColor = onyxCard,
                        focusedBorderColor = electricCyan, unfocusedBorderColor = onyxCardBorder
                    )
                )
                Spacer(Modifier.height(10.dp))
                // There is no else branch, so nothing is shown for queries under two characters.
                // The second condition uses the same normalization as the effect, so "no one
                // found" appears only for a query that was actually searched.
                when {
                    searching -> Text("Buscando...", color = slateGrey, fontSize = 12.sp)
                    query.trim().removePrefix("@").length >= 2 && results.isEmpty() ->
                        Text("No se encontró a nadie con ese nombre.", color = slateGrey, fontSize = 12.sp)
                }
                // A number starting with "+" or "0" can be reached by SMS instead of a user.
                val phone = query.trim()
                // The check uses only the trimmed text, so "+34…" or "0612…" shows the SMS row but
                // "@0…" does not. This row can appear alongside user results, and the phone string
                // is passed on without further cleanup.
                if (onPickPhone != null && (phone.startsWith("+") || phone.startsWith("0"))) {
                    Text(
                        "Enviar SMS a $phone",
                        color = electricCyan,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPickPhone(phone) }
                            .padding(vertical = 8.dp)
                            .testTag("new_chat_phone")
                    )
                }
                // Only the first eight matches are rendered. Any further results are kept in state
                // but never shown.
                results.take(8).forEach { u ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(u) }
                            .padding(vertical = 8.dp)
                            .testTag("new_chat_result_${u.handle}")
                    ) {
                        Text(u.fullName, color = pureWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(u.handle, color = electricCyan, fontSize = 12.sp)
                    }
                }
            }
        },
        containerColor = onyxCard
    )
}

/** Create-group dialog: name + multi-select members from friends (+ optional search). */
@Composable
fun NewGroupDialog(
    onDismiss: () -> Unit,
    loadFriends: suspend () -> List<AppUser>,
    onSearch: suspend (String) -> List<AppUser>,
    onCreate: (String, List<String>) -> Unit
) {
    // The name is kept untrimmed while typing and is trimmed only when passed to onCreate.
    var name by remember { mutableStateOf("") }
    // Members are identified by handle: the toggle below compares handles, not AppUser equality.
    var selected by remember { mutableStateOf<List<AppUser>>(emptyList()) }

    // "Crear" is enabled only for a non-blank name, so a whitespace-only name cannot create a
    // group. Selecting members is optional, so onCreate may receive an empty handle list.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onCreate(name.trim(), selected.map { it.handle }) },
                enabled = name.isNotBlank()
            ) { Text("Crear", color = if (name.isNotBlank()) electricCyan else slateGrey, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { } },
        title = { Text("Nuevo grupo", color = pureWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    placeholder = { Text("Nombre del grupo") },
                    modifier = Modifier.fillMaxWidth().testTag("new_group_name_input"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = pureWhite, unfocusedTextColor = pureWhite,
                        focusedContainerColor = onyxCard, unfocusedContainerColor = onyxCard,
                        focusedBorderColor = electricCyan, unfocusedBorderColor = onyxCardBorder
                    )
                )
                Spacer(Modifier.height(10.dp))
                Text("Añade amigos (opcional):", color = slateGrey, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // The toggle removes every entry with the tapped handle if one is present and
                // appends the user otherwise, so the list never gains a duplicate handle this way.
                // Example: [a, b] toggling b gives [a]; toggling c then gives [a, c].
                FriendPicker(
                    loadFriends = loadFriends,
                    onSearch = onSearch,
                    selected = selected,
                    onToggle = { u ->
                        selected = if (selected.any { it.handle == u.handle }) selected.filterNot { it.handle == u.handle }
                        else selected + u
                    }
                )
            }
        },
        containerColor = onyxCard
    )
}

/** Add-members dialog (excludes existing participants). */
@Composable
fun AddMembersDialog(
    onDismiss: () -> Unit,
    loadMembers: suspend () -> List<AppUser>,
    loadFriends: suspend () -> List<AppUser>,
    onSearch: suspend (String) -> List<AppUser>,
    onAdd: (List<String>) -> Unit
) {
    var selected by remember { mutableStateOf<List<AppUser>>(emptyList()) }
    // Starts empty and is filled once from loadMembers; it is later passed to FriendPicker as
    // excludeHandles.
    var existing by remember { mutableStateOf(setOf<String>()) }
    // Keyed on Unit, so the effect runs once while the dialog stays in composition. Until
    // loadMembers returns, excludeHandles is an empty set.
    LaunchedEffect(Unit) { existing = loadMembers().map { it.handle }.toSet() }

    // Confirming requires at least one selection, and the label shows the count; for example, two
    // picks read "Añadir (2)". Selection uses the same handle-based toggle as the group dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onAdd(selected.map { it.handle }) },
                enabled = selected.isNotEmpty()
            ) { Text(if (selected.isEmpty()) "Añadir" else "Añadir (${selected.size})", color = if (selected.isNotEmpty()) electricCyan else slateGrey, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { } },
        title = { Text("Añadir participantes", color = pureWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            FriendPicker(
                loadFriends = loadFriends,
                onSearch = onSearch,
                selected = selected,
                onToggle = { u ->
                    selected = if (selected.any { it.handle == u.handle }) selected.filterNot { it.handle == u.handle }
                    else selected + u
                },
                excludeHandles = existing
            )
        },
        containerColor = onyxCard
    )
}
