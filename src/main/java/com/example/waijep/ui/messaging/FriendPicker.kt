/*
 * Renders a person selector made of a search field, a sideways-scrolling row of chips for the
 * current selection, and a height-capped list of friends followed by other people found by search.
 * Friends are fetched once when the picker enters composition. Remote results are fetched from the
 * typed query after a short pause. Both lists drop any handle in excludeHandles. The caller owns
 * `selected`, and every chip, row and checkbox reports a tap only through onToggle, so the picker
 * never changes the selection itself.
 */
package com.example.waijep.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxCard
import com.example.ui.theme.onyxCardBorder
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.model.AppUser
import com.example.waijep.ui.components.Avatar
import kotlinx.coroutines.delay

/**
 * Selector reutilizable de personas. Muestra una búsqueda, una fila de chips
 * de lo ya seleccionado, los amigos de `loadFriends` (cargados al entrar) y
 * "Otras personas" (resultados de `onSearch` al teclear, excluyendo amigos y
 * los handles de `excludeHandles`).
 */
@Composable
fun FriendPicker(
    loadFriends: suspend () -> List<AppUser>,
    onSearch: suspend (query: String) -> List<AppUser>,
    selected: List<AppUser>,
    onToggle: (AppUser) -> Unit,
    modifier: Modifier = Modifier,
    excludeHandles: Set<String> = emptySet()
) {
    // These values are held with remember, so they survive recomposition; loadingFriends stays
    // true until the first friends load returns.
    var friends by remember { mutableStateOf<List<AppUser>>(emptyList()) }
    var loadingFriends by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    var others by remember { mutableStateOf<List<AppUser>>(emptyList()) }

    // Keyed on Unit, so this runs once each time the picker enters composition rather than on
    // every recomposition.
    LaunchedEffect(Unit) {
        friends = loadFriends()
        loadingFriends = false
    }
    // Búsqueda global con pequeño debounce para no disparar en cada tecla.
    LaunchedEffect(query) {
        // The query is trimmed and one leading @ is removed, so "  @ana " becomes "ana" and is
        // searched, while "@a" becomes "a", which is under two characters and clears others
        // without calling onSearch.
        val q = query.trim().removePrefix("@")
        if (q.length < 2) { others = emptyList(); return@LaunchedEffect }
        // Every keystroke changes query, which cancels this effect and restarts it. A cancel
        // during the delay drops that keystroke's search, so onSearch only runs once the query has
        // been unchanged for 300 ms.
        delay(300)
        others = onSearch(q)
    }

    // Friends are filtered locally on every recomposition with no delay, using the same
    // normalization but lowercased. For example, "An" matches the full name "Ana Ruiz", and an
    // empty q shows every friend that is not excluded.
    val q = query.trim().removePrefix("@").lowercase()
    val friendHandles = friends.map { it.handle }.toSet()
    val shownFriends = friends.filter {
        it.handle !in excludeHandles &&
            (q.isEmpty() || it.fullName.lowercase().contains(q) || it.handle.lowercase().contains(q))
    }
    // Anyone whose handle is a friend's is hidden here, even when the local filter has hidden that
    // friend, so no person is listed twice.
    val shownOthers = others.filter { it.handle !in excludeHandles && it.handle !in friendHandles }
    // Checked state is matched by handle, so a selected user is ticked even if its object differs
    // from the list entry.
    val selectedHandles = selected.map { it.handle }.toSet()

    Column(modifier = modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().testTag("friend_picker_search"),
            singleLine = true,
            placeholder = { Text("Buscar amigo o @usuario") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = pureWhite, unfocusedTextColor = pureWhite,
                focusedContainerColor = onyxCard, unfocusedContainerColor = onyxCard,
                focusedBorderColor = electricCyan, unfocusedBorderColor = onyxCardBorder
            ),
            shape = RoundedCornerShape(10.dp)
        )
        // Each chip shows the first word of fullName followed by ✕. Tapping a chip passes the user
        // to onToggle, the same path the rows use.
        if (selected.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            ) {
                selected.forEach { user ->
                    Text(
                        text = user.fullName.substringBefore(' ') + "  ✕",
                        color = onAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(electricCyan)
                            .clickable { onToggle(user) }
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // The list scrolls on its own and grows to at most 240 dp, independent of the chip row
        // above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 240.dp)
                .verticalScroll(rememberScrollState())
        ) {
            if (loadingFriends) {
                Text("Cargando amigos...", color = slateGrey, fontSize = 12.sp)
            } else if (shownFriends.isEmpty() && shownOthers.isEmpty()) {
                // The no-friends hint needs both an empty friends list and an empty q. If friends
                // exist but are all in excludeHandles, the picker shows the no-match text even
                // with an empty query.
                val msg = if (friends.isEmpty() && q.isEmpty())
                    "Aún no tienes amigos. Sigue a alguien o búscalo por su @usuario."
                else "Nadie coincide con la búsqueda."
                Text(msg, color = slateGrey, fontSize = 12.sp)
            }
            shownFriends.forEach { user ->
                PersonRow(user, selectedHandles.contains(user.handle)) { onToggle(user) }
            }
            // The "Otras personas" heading appears only when at least one remote result survives
            // the filters.
            if (shownOthers.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text("Otras personas", color = slateGrey, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                shownOthers.forEach { user ->
                    PersonRow(user, selectedHandles.contains(user.handle)) { onToggle(user) }
                }
            }
        }
    }
}

@Composable
private fun PersonRow(user: AppUser, checked: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
            .testTag("person_row_${user.handle}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox and the whole row call the same onClick, so a tap on either toggles the
        // user once.
        Checkbox(
            checked = checked,
            onCheckedChange = { onClick() },
            colors = CheckboxDefaults.colors(checkedColor = electricCyan, uncheckedColor = slateGrey, checkmarkColor = onAccent)
        )
        Avatar(url = user.avatarUrl, name = user.fullName, size = 34.dp)
        Spacer(modifier = Modifier.width(10.dp))
        Column {
            Text(user.fullName, color = pureWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(user.handle, color = electricCyan, fontSize = 11.sp)
        }
    }
}
