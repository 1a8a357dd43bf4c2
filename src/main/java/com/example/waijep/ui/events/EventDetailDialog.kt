/*
 * Shows one event in a dialog with actions to RSVP, cancel, scan tickets, share, get directions or
 * delete, plus a list dialog of event summaries. EventDetailDialog fetches the detail through load
 * whenever eventId changes, and renders nothing until the result arrives. Each action runs in a
 * coroutine from rememberCoroutineScope. It sets busy to lock the action buttons, stores the
 * returned error string for display, and reloads or dismisses on success. Deletion passes through
 * a second confirmation dialog that shares the same busy and error state. UserEventsDialog leaves
 * loading and list layout to LoadedListDialog and only supplies each row.
 */
package com.example.waijep.ui.events

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.OnyxCard
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.waijep.model.EventCard
import com.example.waijep.model.EventDetail
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.LoadedListDialog
import kotlinx.coroutines.launch

/**
 * Event detail: organizer, attendees and RSVP / cancel / delete actions.
 */
@Composable
fun EventDetailDialog(
    eventId: String,
    load: suspend (String) -> EventDetail?,
    setRsvp: suspend (String, Boolean) -> String?,
    onDismiss: () -> Unit,
    onUserClick: (String) -> Unit,
    onDeleteEvent: suspend (String) -> String? = { "No disponible" },
    onScanTickets: () -> Unit = {},
    onOpenDirections: (Double, Double) -> Unit = { _, _ -> },
    onShare: () -> Unit = {},
) {
    // Holds the loaded EventDetail; null means the first load has not finished.
    val detail = remember { mutableStateOf<EventDetail?>(null) }
    // True while a suspend action is running. The scan, RSVP, cancel, delete and confirm-delete
    // buttons read it to disable themselves, so a second tap cannot start an overlapping request.
    val busy = remember { mutableStateOf(false) }
    // Holds the message returned by setRsvp or onDeleteEvent. Because each result is assigned
    // directly, a successful call (null) also clears an earlier message.
    val error = remember { mutableStateOf<String?>(null) }
    // While true, the delete confirmation dialog is composed on top of the detail dialog.
    val confirmDelete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on eventId, so a new id restarts the fetch. detail is not cleared here, so the
    // previous event stays visible until the new load returns.
    LaunchedEffect(eventId) {
        val loaded = load(eventId)
        // A null result is treated as the event being unavailable, and the dialog closes itself
        // instead of showing an empty shell.
        if (loaded == null) onDismiss() else detail.value = loaded
    }

    // This early return means no dialog is drawn at all during the initial load.
    val d = detail.value ?: return
    val card = d.card

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when {
                // Branch order matters: a host always gets the scan button, even if canRsvp is
                // true or the role is GOING. When no branch matches, the confirm slot is left
                // empty.
                card.isHost -> TextButton(
                    onClick = onScanTickets,
                    modifier = Modifier.testTag("event_scan_tickets_btn"),
                    enabled = !busy.value,
                ) { Text("Escanear entradas") }
                d.canRsvp -> TextButton(
                    onClick = {
                        scope.launch {
                            busy.value = true
                            // A null result from setRsvp counts as success; true asks to attend.
                            error.value = setRsvp(eventId, true)
                            // Reloading refreshes myRole and canRsvp so the button switches to its
                            // new state. If the reload returns null, the old detail is kept rather
                            // than blanking the dialog.
                            if (error.value == null) detail.value = load(eventId) ?: detail.value
                            // busy is cleared only after the reload, so the buttons stay disabled
                            // until fresh data is in place.
                            busy.value = false
                        }
                    },
                    modifier = Modifier.testTag("event_rsvp_btn"),
                    enabled = !busy.value,
                ) { Text(if (busy.value) "..." else "Confirmar asistencia", color = ElectricCyan, fontWeight = FontWeight.Bold) }
                d.myRole == "GOING" -> TextButton(
                    onClick = {
                        scope.launch {
                            busy.value = true
                            // Passing false withdraws attendance; the same reload rule as the RSVP
                            // branch applies.
                            error.value = setRsvp(eventId, false)
                            if (error.value == null) detail.value = load(eventId) ?: detail.value
                            busy.value = false
                        }
                    },
                    modifier = Modifier.testTag("event_cancel_btn"),
                    enabled = !busy.value,
                ) { Text(if (busy.value) "..." else "Cancelar asistencia", color = Color(0xFFFF6B6B)) }
            }
        },
        dismissButton = {
            Row {
                // Only hosts see Eliminar, and it opens the confirmation dialog instead of
                // deleting directly.
                if (card.isHost) {
                    TextButton(
                        onClick = { confirmDelete.value = true },
                        modifier = Modifier.testTag("event_delete_btn"),
                        enabled = !busy.value,
                    ) { Text("Eliminar", color = Color(0xFFFF5252)) }
                }
                // Share and close do not read busy, so they remain usable while a request is
                // running.
                TextButton(onClick = onShare, modifier = Modifier.testTag("event_share_btn")) { Text("Compartir", color = ElectricCyan) }
                TextButton(onClick = onDismiss) { Text("Cerrar", color = SlateGrey) }
            }
        },
        title = { Text(card.title, color = PureWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag("event_detail"),
            ) {
                // Organizer (tap opens profile)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onUserClick(d.organizerHandle) }
                        .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(d.organizerAvatarUrl, card.organizerName, size = 36.dp)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("Organiza: " + card.organizerName, color = PureWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(d.organizerHandle, color = ElectricCyan, fontSize = 11.sp)
                    }
                }
                // Date parts and time are joined as given, with no formatting or null handling
                // here.
                Text("📅 " + card.dateDay + " " + card.dateMonth + " • " + card.time, color = PureWhite, fontSize = 13.sp)
                Text("📍 " + card.venue + ", " + card.city, color = PureWhite, fontSize = 13.sp)
                val dist = card.distanceKm
                if (dist != null) {
                    // Under 1 km, the distance is shown in whole metres, truncated: 0.35 gives "A
                    // 350 m de ti". Otherwise one decimal is used: 2.46 gives "A 2.5 km de ti".
                    // The format call uses the default locale, so the decimal separator can be a
                    // comma.
                    val label = if (dist < 1.0) "A " + (dist * 1000).toInt() + " m de ti" else "A %.1f km de ti".format(dist)
                    Text(label, color = ElectricCyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // The link appears only when both coordinates exist. The click lambda reads the
                // properties again, hence the !! there.
                if (card.latitude != null && card.longitude != null) {
                    Text(
                        "Cómo llegar",
                        modifier = Modifier
                            .clickable { onOpenDirections(card.latitude!!, card.longitude!!) }
                            .testTag("event_directions_btn"),
                        color = ElectricCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    if (card.isPrivate) "🔒 Evento privado (solo invitados)" else "🌐 Evento público",
                    color = SlateGrey, fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Any role other than the three listed, null included, falls to the generic text.
                // For an organizer, the confirmed count is attendees.size, while check-ins come
                // from checkedInCount.
                val statusText = when (d.myRole) {
                    "GOING" -> "✓ Confirmaste tu asistencia. Tu ticket está en la pestaña Eventos."
                    "INVITED" -> "Te invitaron a este evento."
                    "ORGANIZER" -> "Eres el organizador • Confirmados: " + d.attendees.size +
                        " • Entradas registradas: " + d.checkedInCount
                    else -> "Evento abierto a quienes sigues a su organizador."
                }
                Text(statusText, color = ElectricCyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

                // With no attendees, the whole section including its header is omitted, though the
                // organizer status line still reports 0.
                if (d.attendees.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text("ASISTENTES (" + d.attendees.size + ")", color = SlateGrey, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    d.attendees.forEach { a ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onUserClick(a.handle) }
                                .padding(vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(a.avatarUrl, a.fullName, size = 32.dp)
                            Spacer(Modifier.width(10.dp))
                            // The weighted column takes the spare width, so the check-in mark
                            // stays pinned to the right edge.
                            Column(Modifier.weight(1f)) {
                                Text(a.fullName, color = PureWhite, fontSize = 13.sp)
                                Text(a.handle, color = ElectricCyan, fontSize = 11.sp)
                            }
                            // Marks attendees whose ticket has been checked in.
                            if (a.checkedIn) Text("✓ entró", color = ElectricCyan, fontSize = 11.sp)
                        }
                    }
                }
                // The error sits at the end of the scrollable column, which is capped at 420 dp,
                // so with a long attendee list it may need scrolling to be seen.
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp)
                }
            }
        },
        containerColor = OnyxCard,
    )

    // Both dialogs are composed at once; dismissing this one only resets confirmDelete and leaves
    // the detail dialog open.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("¿Eliminar el evento?") },
            text = { Text("Desaparecerá para todos los asistentes y sus entradas se invalidarán. Esta acción no se puede deshacer.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            busy.value = true
                            // The default onDeleteEvent returns a non-null message, so without a
                            // supplied handler a delete always fails with that text and never
                            // dismisses.
                            error.value = onDeleteEvent(eventId)
                            // On success, onDismiss is called first; the state writes below still
                            // run afterwards.
                            if (error.value == null) onDismiss()
                            busy.value = false
                            // The confirmation closes on failure too, so the error message appears
                            // in the detail dialog behind it.
                            confirmDelete.value = false
                        }
                    },
                    modifier = Modifier.testTag("event_delete_confirm_btn"),
                    enabled = !busy.value,
                ) { Text("Eliminar", color = Color(0xFFFF5252)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text("Volver", color = SlateGrey) }
            },
            containerColor = OnyxCard,
        )
    }
}

/**
 * Generic list dialog of events; each entry is passed to [onEventClick].
 */
@Composable
fun UserEventsDialog(
    title: String,
    load: suspend () -> Pair<List<EventCard>, String?>,
    onDismiss: () -> Unit,
    onEventClick: (EventCard) -> Unit,
) = LoadedListDialog(title, load, onDismiss, listTag = "user_events_list", emptyText = "Todavía no hay eventos.") { e ->
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onEventClick(e) }
            .padding(vertical = 8.dp),
    ) {
        Text(e.title, color = PureWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Venue and city are joined with the date into one grey summary line.
        Text(e.dateDay + " " + e.dateMonth + " • " + e.venue + ", " + e.city, color = SlateGrey, fontSize = 12.sp)
        // The count comes from the card's attendeeCount field, not from a loaded attendee list.
        Text(
            (if (e.isPrivate) "🔒 Privado" else "🌐 Público") + " • " + e.attendeeCount + " confirmados",
            color = ElectricCyan, fontSize = 11.sp,
        )
    }
}
