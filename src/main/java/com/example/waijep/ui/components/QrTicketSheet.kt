/*
 * Shows one confirmed event's check-in ticket in a modal bottom sheet. A header holds the event
 * and two icon buttons, then comes either a waiting text or the token's QR with a countdown bar,
 * and a footer holds the ticket and a connection dot. Everything is drawn from the parameters and
 * the sheet keeps no state of its own, so only a new token or connection flag from the caller
 * redraws it. The refresh and close buttons only call onRefresh and onDismiss.
 */
package com.example.waijep.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.EmeraldGreen
import com.example.ui.theme.OnyxCardBorder
import com.example.ui.theme.OnyxSurface
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.ui.theme.SlateGreyLight
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.DynamicQrToken

/**
 * Ticket vault: the QR of the current check-in token, its countdown and the connection state.
 * A null [token] means the first token has not arrived yet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrTicketBottomSheet(
    event: ConfirmedEvent,
    token: DynamicQrToken?,
    isConnected: Boolean,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit
) {
    // sheetState comes from the caller, so the caller can expand or hide the sheet. Swiping it
    // away or tapping outside calls onDismiss, the same callback as the close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = OnyxSurface,
        modifier = Modifier.testTag("qr_ticket_sheet")
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text column takes weight 1f, so it gets the width left after the two
                // fixed-size buttons, and a long title wraps instead of pushing them off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(event.title, color = PureWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Date, time and venue share one line, joined as given with no formatting; for
                    // example, day "14", month "MAR", time "21:00" and venue "Sala X" read "14 MAR
                    // • 21:00 • Sala X".
                    Text(event.dateDay + " " + event.dateMonth + " • " + event.time + " • " + event.venue, color = SlateGreyLight, fontSize = 11.sp)
                }
                IconButton(onClick = onRefresh, modifier = Modifier.testTag("qr_ticket_refresh_button")) {
                    ComposableSingletons.QrTicketSheet.refreshIcon()
                }
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("qr_ticket_close_button")) {
                    ComposableSingletons.QrTicketSheet.closeIcon()
                }
            }
            Spacer(modifier = Modifier.height(14.dp))

            // While no token has arrived, a fixed 240 dp box holds the space with a waiting text
            // instead of an empty code.
            if (token == null) {
                Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                    Text("Generando tu código…", color = SlateGrey, fontSize = 13.sp)
                }
            } else {
                DynamicQrCodeCanvas(tokenCode = token.tokenCode)
                Spacer(modifier = Modifier.height(12.dp))
                // The bar empties as the token ages; a new token fills it again.
                LinearProgressIndicator(
                    progress = { token.remainingSeconds.toFloat() / token.totalSeconds.coerceAtLeast(1) },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = ElectricCyan,
                    trackColor = OnyxCardBorder
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The countdown text and the bar above both read remainingSeconds. With 12 of 30
                // seconds left, the bar is at 0.4 and this reads "Se renueva en 12 s". A
                // totalSeconds of 0 is divided as 1, so the bar never divides by zero.
                Text(
                    "Se renueva en " + token.remainingSeconds + " s",
                    color = ElectricCyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("qr_ticket_countdown")
                )
                // The signature is shown as it came in the token, with a leading # and in
                // monospace.
                Text("#" + token.hashSignature, color = SlateGrey, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.testTag("qr_ticket_hash"))
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Ticket id and tier are shown whether or not a token has arrived.
            Text("Ticket " + event.ticketId + " • " + event.tierName, color = SlateGreyLight, fontSize = 11.sp)
            Spacer(modifier = Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 8 dp dot is green when isConnected and red otherwise; the label's leading
                // spaces are the only gap between the dot and the text.
                Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(if (isConnected) EmeraldGreen else CrimsonRed))
                Text(
                    if (isConnected) "  Bóveda en línea" else "  Sin conexión: reintentando…",
                    color = SlateGreyLight, fontSize = 11.sp
                )
            }
        }
    }
}
