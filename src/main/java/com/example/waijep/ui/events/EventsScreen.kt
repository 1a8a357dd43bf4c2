/*
 * Lists the user's events in one scrolling column: a header with buttons to create a public or
 * private event, an empty-list message, then one card per event whose action depends on its role.
 * The screen keeps no state, and every tap goes out through a callback; onOpenTicket and
 * onOpenEvent default to no-ops.
 */
package com.example.waijep.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.GoldJDS
import com.example.ui.theme.OnAccent
import com.example.ui.theme.OnyxBlack
import com.example.ui.theme.OnyxCard
import com.example.ui.theme.OnyxCardBorder
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.ui.theme.SlateGreyLight
import com.example.waijep.model.ConfirmedEvent

/**
 * Events tab: the events the user hosts, goes to or is invited to.
 *
 * An invitation offers "Confirmar asistencia" ([onRsvpEvent]); a confirmed seat opens its QR ticket
 * ([onOpenTicket]). Tapping a card opens the event detail ([onOpenEvent]).
 */
@Composable
fun EventsScreen(
    events: List<ConfirmedEvent>,
    onRsvpEvent: (ConfirmedEvent) -> Unit,
    onOpenCreateEvent: () -> Unit,
    onOpenDirectsPicker: () -> Unit,
    onOpenTicket: (ConfirmedEvent) -> Unit = {},
    onOpenEvent: (String) -> Unit = {},
) {
    // The padding is on the list itself, so every item, the header included, is inset 16 dp on
    // both sides, and spacedBy puts 12 dp between items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(OnyxBlack)
            .padding(horizontal = 16.dp)
            .testTag("events_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is a list item, so it scrolls away with the cards rather than staying pinned.
        item {
            Spacer(modifier = Modifier.height(12.dp))
            Text("MIS EVENTOS", color = PureWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(10.dp))
            // Both buttons take weight 1f and so split the row's width equally. The public one
            // calls onOpenCreateEvent and the private one calls onOpenDirectsPicker.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onOpenCreateEvent,
                    modifier = Modifier.weight(1f).testTag("create_public_event_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan)
                ) {
                    // The icons have no content description because the text beside them already
                    // names the button.
                    Icon(Icons.Default.Public, contentDescription = null, modifier = Modifier.size(16.dp), tint = OnAccent)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Evento público", color = OnAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = onOpenDirectsPicker,
                    modifier = Modifier.weight(1f).testTag("create_private_event_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GoldJDS)
                ) {
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp), tint = OnAccent)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Evento privado", color = OnAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // With no events, the header and buttons still show, and this message takes the place of
        // the cards.
        if (events.isEmpty()) {
            item { Text("Todavía no tienes eventos.", color = SlateGrey, fontSize = 13.sp) }
        }

        // Cards are keyed by event id, so ids must be unique within the list, because LazyColumn
        // rejects a repeated key. The whole card, its padding included, opens the event detail,
        // because clickable comes before padding.
        items(events, key = { it.id }) { event ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(OnyxCard)
                    .border(1.dp, OnyxCardBorder, RoundedCornerShape(14.dp))
                    .clickable { onOpenEvent(event.id) }
                    .padding(14.dp)
                    .testTag("event_card_" + event.id)
            ) {
                // The server's label names the role: Organizador, Entrada confirmada or Invitación pendiente.
                Text(event.paymentStatusLabel.uppercase(), color = if (event.role == "INVITED") GoldJDS else ElectricCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                // The title and the lines below show the fields as given. The date and place lines
                // start with an emoji and join their parts with bullets and a comma.
                Text(event.title, color = PureWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // For example, day 14, month MAR and time 21:00 give "📅 14 MAR • 21:00".
                Text("📅 " + event.dateDay + " " + event.dateMonth + " • " + event.time, color = SlateGreyLight, fontSize = 12.sp)
                Text("📍 " + event.venue + ", " + event.city, color = SlateGreyLight, fontSize = 12.sp)
                Text(event.tierName, color = SlateGrey, fontSize = 11.sp)
                // The role is compared as an exact, case-sensitive string. INVITED gets the RSVP
                // button and GOING gets the ticket button. Any other role gets no button, since
                // the when has no else branch. These buttons take their own taps, so pressing one
                // does not also open the event detail.
                when (event.role) {
                    "INVITED" -> TextButton(
                        onClick = { onRsvpEvent(event) },
                        modifier = Modifier.testTag("event_rsvp_" + event.id)
                    ) { Text("Confirmar asistencia", color = GoldJDS, fontWeight = FontWeight.Bold) }
                    "GOING" -> TextButton(
                        onClick = { onOpenTicket(event) },
                        modifier = Modifier.testTag("event_ticket_" + event.id)
                    ) {
                        // Icon and label sit in a vertically centred row, so the QR icon lines up
                        // with the text.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.QrCode2, contentDescription = null, modifier = Modifier.size(18.dp), tint = ElectricCyan)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Ver ticket QR", color = ElectricCyan, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // An 80 dp blank item after the last card gives extra room to scroll it up from the bottom
        // edge.
        item { Spacer(modifier = Modifier.height(80.dp)) }
    }
}
