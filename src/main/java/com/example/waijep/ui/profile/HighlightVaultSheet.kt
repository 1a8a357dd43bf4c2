/*
 * Shows a bottom sheet where the user picks stories from a list loaded once, names a highlight and
 * asks the caller to create it. The composable keeps the loaded stories, the chosen ids, the title
 * and a busy flag in remembered state, so each tap or keystroke recomposes the sheet. Loading runs
 * once when the sheet appears, and the grid is shown only after it finishes and returns at least
 * one story. Creation is handed to the caller through onCreate, which must call back onDone so the
 * button can be used again. StoryMediaView draws each grid cell's image.
 */
package com.example.waijep.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxCard
import com.example.ui.theme.onyxCardBorder
import com.example.ui.theme.onyxSurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.model.StoryItem

/**
 * Selector de la Bóveda de Historias. Muestra las historias del usuario de los
 * últimos 30 días, permite elegir varias, pedir un nombre y crear la destacada.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HighlightVaultSheet(
    loadVault: suspend () -> List<StoryItem>,
    onDismiss: () -> Unit,
    onCreate: (title: String, itemIds: List<String>, onDone: (Boolean) -> Unit) -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
) {
    // Filled only by the single loadVault call; it stays empty until that call returns.
    var stories by remember { mutableStateOf<List<StoryItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Holds story ids in the order they were tapped, and that order is passed to onCreate; an id
    // is added only when absent, so it never appears twice.
    var selected by remember { mutableStateOf<List<String>>(emptyList()) }
    var title by remember { mutableStateOf("") }
    // True from the button press until onCreate calls back, which blocks a second submit and swaps
    // the button label.
    var creating by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once per entry into composition and is cancelled if the
    // sheet leaves composition first.
    LaunchedEffect(Unit) {
        stories = loadVault()
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = onyxSurface,
        modifier = Modifier.testTag("highlight_vault_sheet"),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("BÓVEDA DE HISTORIAS", color = pureWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Tus historias de los últimos 30 días. Elige las que quieras destacar; " +
                    "las demás se borran al cumplir 30 días.",
                color = slateGrey,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))

            // Exactly one of three states shows: loading text, an empty message, or the selection
            // grid.
            if (loading) {
                Text("Cargando...", color = slateGrey, fontSize = 13.sp)
            } else if (stories.isEmpty()) {
                Text("Aún no tienes historias en los últimos 30 días.", color = slateGrey, fontSize = 13.sp)
            } else {
                // Grid de selección de 3 columnas.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Stories are keyed by id so cells and their selection keep their identity
                    // when the list changes; lazy grids reject duplicate keys, so ids must be
                    // distinct.
                    items(stories, key = { it.id }) { s ->
                        val sel = s.id in selected
                        // A width-to-height ratio of 0.75 makes a 100dp-wide cell 133dp tall; a
                        // tap toggles membership, so with [a] selected, tapping b gives [a, b] and
                        // then tapping a gives [b].
                        Box(
                            modifier = Modifier.fillMaxWidth().aspectRatio(0.75f)
                                .clip(RoundedCornerShape(6.dp))
                                .background(onyxCard)
                                .border(2.dp, if (sel) electricCyan else onyxCardBorder, RoundedCornerShape(6.dp))
                                .clickable { selected = if (sel) selected - s.id else selected + s.id }
                                .testTag("vault_story_${s.id}"),
                            contentAlignment = Alignment.TopEnd,
                        ) {
                            StoryMediaView(s, Modifier.fillMaxSize())
                            // The check badge sits in the top-right corner because the parent Box
                            // aligns its content to TopEnd.
                            if (sel) {
                                Box(
                                    Modifier.padding(4.dp).size(20.dp).clip(CircleShape).background(electricCyan),
                                    contentAlignment = Alignment.Center,
                                ) { Text("✓", color = onAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // An edit that would exceed 30 characters is dropped whole rather than cut, so a long
            // paste leaves the old title unchanged.
            OutlinedTextField(
                value = title,
                onValueChange = { if (it.length <= 30) title = it },
                modifier = Modifier.fillMaxWidth().testTag("highlight_title_input"),
                placeholder = { Text("NOMBRE DE LA DESTACADA (obligatorio)") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = pureWhite, unfocusedTextColor = pureWhite,
                    focusedContainerColor = onyxCard, unfocusedContainerColor = onyxCard,
                    focusedBorderColor = electricCyan, unfocusedBorderColor = onyxCardBorder,
                ),
            )
            Spacer(Modifier.height(10.dp))

            // Saving needs at least one story and a title that is not only spaces, and no request
            // in flight; for example one story with title "  " keeps the button disabled.
            val canSave = selected.isNotEmpty() && title.isNotBlank() && !creating
            // The title is trimmed before sending, so " Viajes " arrives as "Viajes"; creating is
            // set first so the label changes at once, and the callback clears it whatever the
            // outcome.
            Button(
                onClick = {
                    creating = true
                    onCreate(title.trim(), selected) { ok -> creating = false }
                },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth().height(46.dp).testTag("highlight_create_btn"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = electricCyan,
                    contentColor = onAccent,
                    disabledContainerColor = onyxCard,
                ),
            ) {
                // The count follows the selection, so two chosen stories read "CREAR DESTACADA
                // (2)".
                Text(
                    if (creating) "Guardando..." else "CREAR DESTACADA (${selected.size})",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * A story's still image (the thumbnail for a video), cropped to fill its cell.
 */
@Composable
private fun StoryMediaView(s: StoryItem, modifier: Modifier = Modifier) {
    // Coil loads thumbUrl asynchronously; Crop scales the image to cover the whole cell and trims
    // the overflow, and the caption serves as the accessibility description.
    AsyncImage(
        model = s.thumbUrl,
        contentDescription = s.caption,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
