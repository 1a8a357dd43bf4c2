package com.example.waijep.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.OnyxCard
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey

/**
 * Generic list dialog: loads its entries once per title and shows each through [row], or
 * [emptyText] when there are none.
 */
@Composable
fun <T> LoadedListDialog(
    title: String,
    load: suspend () -> Pair<List<T>, String?>,
    onDismiss: () -> Unit,
    listTag: String,
    emptyText: String,
    row: @Composable (T) -> Unit,
) {
    val items = remember { mutableStateOf<List<T>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }

    // Keyed on title, so a new title reloads. loading is not set back to true, so the previous
    // list or error stays on screen until the new pair arrives.
    LaunchedEffect(title) {
        // load returns the entries together with an optional error message. The list is stored
        // even when an error is also returned.
        val (list, err) = load()
        items.value = list
        error.value = err
        loading.value = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar", color = SlateGrey) } },
        title = { Text(title, color = PureWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag(listTag),
            ) {
                when {
                    loading.value -> Text("Cargando...", color = SlateGrey, fontSize = 13.sp)
                    // An error hides the list even when that list is not empty.
                    error.value != null -> Text(error.value ?: "", color = SlateGrey, fontSize = 13.sp)
                    // An empty list with no error is treated as "nothing yet", not as a failure.
                    items.value.isEmpty() -> Text(emptyText, color = SlateGrey, fontSize = 13.sp)
                    else -> items.value.forEach { row(it) }
                }
            }
        },
        containerColor = OnyxCard,
    )
}
