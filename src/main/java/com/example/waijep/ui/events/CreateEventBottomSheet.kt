/*
 * Shows a modal bottom sheet where the user fills in an event and hands it back to the caller as a
 * CreateEventDraft. All form values live in remembered state at the top of the composable. The
 * text fields, the location row, the privacy switch and the friend picker write into that state,
 * and the submit button reads all of it at once to build the draft. Coordinates come from
 * LocationHelper, which asks for fine-location permission first when it is missing. A private
 * event with no invitees sets an error flag instead of reaching onSubmit, and closing the sheet,
 * loading friends and searching are all left to the caller's callbacks.
 */
package com.example.waijep.ui.events

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.GoldJDS
import com.example.ui.theme.OnAccent
import com.example.ui.theme.OnyxCard
import com.example.ui.theme.OnyxCardBorder
import com.example.ui.theme.OnyxSurface
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.ui.theme.SlateGreyLight
import com.example.waijep.data.LocationHelper
import com.example.waijep.model.AppUser
import com.example.waijep.model.CreateEventDraft
import com.example.waijep.ui.messaging.FriendPicker
import kotlinx.coroutines.launch

/**
 * Bottom-sheet form for creating an event.
 *
 * Visibility toggle:
 *   - "Evento Privado"  -> at least one invitee must be picked before submitting.
 *   - "Evento Público"  -> no invitees are sent.
 *
 * On submit, the caller receives a fully-built [CreateEventDraft] (title, venue,
 * date/time, tier, privacy flag, invitee handles, optional coordinates).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateEventBottomSheet(
    onDismiss: () -> Unit,
    onSubmit: (CreateEventDraft) -> Unit,
    loadFriends: suspend () -> List<AppUser> = { emptyList() },
    onSearch: suspend (String) -> List<AppUser> = { emptyList() },
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
) {
    // Form fields
    var title by remember { mutableStateOf("") }
    // The form starts prefilled with sample values, and these go into the draft unchanged if the
    // user never edits them. Only the title gets a fallback, which is applied at submit time.
    var venue by remember { mutableStateOf("Club Metropolitano") }
    var city by remember { mutableStateOf("Bogotá, D.C.") }
    // The day, month and time are free text that is passed through as typed. Nothing here checks
    // that the day is numeric or that the month or time follow any format.
    var dateDay by remember { mutableStateOf("15") }
    var dateMonth by remember { mutableStateOf("NOV") }
    var time by remember { mutableStateOf("19:00 GMT-5") }
    var tierName by remember { mutableStateOf("VIP EXECUTIVE PASS") }
    // This flag drives the border colour, the icon, the helper text, whether the friend picker is
    // shown, the button colour and label, and whether invitee handles go into the draft.
    var isPrivate by remember { mutableStateOf(false) }
    // Set only by a rejected submit and cleared by any toggle in the picker. It never blocks input
    // by itself; it only controls whether the warning text is shown.
    var inviteError by remember { mutableStateOf(false) }
    // Keeps whole AppUser objects so the picker can show who is selected. Only the handles are
    // copied into the draft. The list is not cleared when the event is switched back to public.
    var invitees by remember { mutableStateOf<List<AppUser>>(emptyList()) }

    // Optional GPS pin attached to the event.
    var latitude by remember { mutableStateOf<Double?>(null) }
    // The latitude and longitude are held at function level rather than inside the location item,
    // so a pin survives the lazy item leaving composition. Every write here sets or clears both
    // together, so they are either both null or both set.
    var longitude by remember { mutableStateOf<Double?>(null) }

    // The sheet state defaults to skipping the half-expanded stop. Swiping the sheet away or
    // tapping outside it goes to onDismiss, the same callback as the close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = OnyxSurface,
        modifier = Modifier.testTag("create_event_sheet")
    ) {
        // The column takes 90% of the available height. The header stays fixed at the top while
        // the weighted LazyColumn below fills the rest and scrolls, so the submit button scrolls
        // together with the fields.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .background(OnyxSurface)
                .padding(bottom = 24.dp)
        ) {
            // Sheet Header
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The shape is clipped before the background is drawn, so the translucent cyan
                    // fill is painted as a 36dp circle rather than a square.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(ElectricCyan.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // This icon and the others in the sheet are decorative, so none of them
                        // has a content description.
                        Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp), tint = ElectricCyan)
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text("CREAR NUEVO EVENTO", color = PureWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Bóveda QR & Notificación Dinámica", color = SlateGreyLight, fontSize = 11.sp)
                    }
                }
                // The test tag lets UI tests close the sheet. The button calls onDismiss directly
                // and does not animate sheetState first.
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_create_event_sheet_button")) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null, tint = SlateGreyLight)
                }
            }

            // The weight(1f) on the list is what keeps the header visible: the list gets whatever
            // height the header and bottom padding leave over, and scrolls inside that space.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Event Title
                item {
                    // The title is the only field whose label colours are also themed for focus.
                    // An empty or whitespace-only title is replaced at submit time, not here.
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        label = { Text("Título del evento", color = SlateGreyLight, fontSize = 10.sp) },
                        placeholder = { Text("Título de la Misión / Evento Privado", color = SlateGreyLight) },
                        modifier = Modifier.fillMaxWidth().testTag("create_event_title_input"),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = PureWhite,
                            unfocusedTextColor = PureWhite,
                            focusedContainerColor = OnyxCard,
                            unfocusedContainerColor = OnyxCard,
                            focusedBorderColor = ElectricCyan,
                            unfocusedBorderColor = OnyxCardBorder,
                            focusedLabelColor = ElectricCyan,
                            unfocusedLabelColor = SlateGrey
                        )
                    )
                }

                // Date & Time Row
                item {
                    // The weights 1, 1 and 1.5 add up to 3.5, so the time field gets 1.5/3.5,
                    // about 43% of the row width after the two 8dp gaps, to fit values like "19:00
                    // GMT-5".
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // day
                        OutlinedTextField(
                            value = dateDay,
                            onValueChange = { dateDay = it },
                            label = { Text("Día", color = SlateGreyLight, fontSize = 10.sp) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = PureWhite, unfocusedTextColor = PureWhite, focusedContainerColor = OnyxCard, unfocusedContainerColor = OnyxCard, focusedBorderColor = ElectricCyan, unfocusedBorderColor = OnyxCardBorder
                            )
                        )
                        // month
                        OutlinedTextField(
                            value = dateMonth,
                            onValueChange = { dateMonth = it },
                            label = { Text("Mes", color = SlateGreyLight, fontSize = 10.sp) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = PureWhite, unfocusedTextColor = PureWhite, focusedContainerColor = OnyxCard, unfocusedContainerColor = OnyxCard, focusedBorderColor = ElectricCyan, unfocusedBorderColor = OnyxCardBorder
                            )
                        )
                        // time
                        OutlinedTextField(
                            value = time,
                            onValueChange = { time = it },
                            label = { Text("Hora", color = SlateGreyLight, fontSize = 10.sp) },
                            modifier = Modifier.weight(1.5f),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = PureWhite, unfocusedTextColor = PureWhite, focusedContainerColor = OnyxCard, unfocusedContainerColor = OnyxCard, focusedBorderColor = ElectricCyan, unfocusedBorderColor = OnyxCardBorder
                            )
                        )
                    }
                }

                // Venue + City
                item {
                    // The weights 1.2 and 1 give the venue about 55% of the row (1.2/2.2) and the
                    // city about 45%.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedTextField(
                            value = venue,
                            onValueChange = { venue = it },
                            label = { Text("Venue / Sede", color = SlateGreyLight, fontSize = 10.sp) },
                            modifier = Modifier.weight(1.2f),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = PureWhite, unfocusedTextColor = PureWhite, focusedContainerColor = OnyxCard, unfocusedContainerColor = OnyxCard, focusedBorderColor = ElectricCyan, unfocusedBorderColor = OnyxCardBorder
                            )
                        )
                        OutlinedTextField(
                            value = city,
                            onValueChange = { city = it },
                            label = { Text("Ciudad", color = SlateGreyLight, fontSize = 10.sp) },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = PureWhite, unfocusedTextColor = PureWhite, focusedContainerColor = OnyxCard, unfocusedContainerColor = OnyxCard, focusedBorderColor = ElectricCyan, unfocusedBorderColor = OnyxCardBorder
                            )
                        )
                    }
                }

                // Optional GPS pin for the event
                item {
                    // The context, coroutine scope and locating flag are remembered inside this
                    // lazy item. If the item scrolls out of composition, the scope is cancelled
                    // and locating starts again at false.
                    val ctx = LocalContext.current
                    val scope = rememberCoroutineScope()
                    var locating by remember { mutableStateOf(false) }
                    // The launcher has to be registered during composition, not inside the click
                    // handler. Its callback runs the same lookup as the click path, but only when
                    // the user grants permission; a denial leaves the pin untouched.
                    val perm = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestPermission()
                    ) { granted ->
                        if (granted) {
                            // The suspend lookup runs on the composition's scope, so the state
                            // writes land on the main thread where Compose reads them.
                            scope.launch {
                                locating = true
                                // A null result leaves any earlier pin in place. Only a non-null
                                // result overwrites both coordinates, taken from the first and
                                // second parts of the returned value.
                                val location = LocationHelper.getCurrentLocation(ctx)
                                if (location != null) {
                                    latitude = location.first
                                    longitude = location.second
                                }
                                // Resetting the flag re-enables the click and lets the label
                                // switch back from the searching text.
                                locating = false
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = when {
                                // The order of the branches matters: while a lookup is running,
                                // the searching text wins even if a pin already exists. After
                                // that, the label reads as added whenever latitude is set.
                                locating -> "Buscando tu ubicación…"
                                latitude != null -> "📍 Ubicación agregada"
                                else -> "Usar mi ubicación actual"
                            },
                            color = if (latitude != null) ElectricCyan else SlateGreyLight,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clickable(enabled = !locating) {
                                    // When the permission is already held, the lookup starts at
                                    // once. Otherwise the click only requests permission, and the
                                    // launcher callback above does the fetch if permission is
                                    // granted.
                                    if (LocationHelper.hasLocationPermission(ctx)) {
                                        scope.launch {
                                            locating = true
                                            val location = LocationHelper.getCurrentLocation(ctx)
                                            if (location != null) {
                                                latitude = location.first
                                                longitude = location.second
                                            }
                                            locating = false
                                        }
                                    } else {
                                        // Only fine location is requested. The result comes back
                                        // asynchronously through the launcher's callback, not
                                        // through this handler.
                                        perm.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                                    }
                                }
                                .testTag("create_event_use_location_btn")
                        )
                        // The remove link is shown only while a pin exists, and tapping it clears
                        // both coordinates, so the draft then carries null for each.
                        if (latitude != null) {
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "Quitar",
                                color = SlateGrey,
                                fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    latitude = null; longitude = null
                                }
                            )
                        }
                    }
                }

                // Ticket Tier Package
                item {
                    // The tier name is free text copied into the draft as typed; there is no list
                    // of allowed tiers here.
                    OutlinedTextField(
                        value = tierName,
                        onValueChange = { tierName = it },
                        label = { Text("Paquete / Tier", color = SlateGreyLight, fontSize = 10.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = PureWhite, unfocusedTextColor = PureWhite, focusedContainerColor = OnyxCard, unfocusedContainerColor = OnyxCard, focusedBorderColor = ElectricCyan, unfocusedBorderColor = OnyxCardBorder
                        )
                    )
                }

                // High Privacy Invitational Toggle Block
                item {
                    // The card's border follows the privacy mode, gold at half opacity for private
                    // and cyan for public, so the mode can be seen before reading the label.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(OnyxCard)
                            .border(1.dp, if (isPrivate) GoldJDS.copy(alpha = 0.5f) else ElectricCyan.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                            .padding(14.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = if (isPrivate) Icons.Default.Lock else Icons.Default.Public,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = if (isPrivate) GoldJDS else ElectricCyan
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = if (isPrivate) "Evento Privado" else "Evento Público",
                                    color = PureWhite,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Flipping the switch only changes isPrivate. Invitees and the error
                            // flag are kept, so switching back to private shows the same picks
                            // and, if the list is empty and an earlier submit failed, the warning
                            // again.
                            Switch(
                                checked = isPrivate,
                                onCheckedChange = { isPrivate = it },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = GoldJDS,
                                    checkedTrackColor = GoldJDS.copy(alpha = 0.3f),
                                    uncheckedThumbColor = ElectricCyan,
                                    uncheckedTrackColor = ElectricCyan.copy(alpha = 0.3f)
                                ),
                                modifier = Modifier.testTag("event_privacy_switch")
                            )
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                        // The helper text states what the caller is expected to do with each mode.
                        // This composable itself only decides whether invitee handles are included
                        // in the draft.
                        Text(
                            text = if (isPrivate) "🔒 Privado: solo lo verán (y les llegará el aviso por chat) las personas que elijas abajo." else "🌐 Público: se avisa por chat y notificación a todos tus seguidores.",
                            color = if (isPrivate) GoldJDS else ElectricCyan,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )

                        // The picker and the warning exist only in private mode. In public mode
                        // the picker leaves composition, so any picker state it keeps internally
                        // is dropped.
                        if (isPrivate) {
                            Spacer(modifier = Modifier.height(10.dp))
                            // Reusable invite picker; tapping a user toggles them in or out of the invite list.
                            FriendPicker(
                                loadFriends = loadFriends,
                                onSearch = onSearch,
                                selected = invitees,
                                onToggle = { user ->
                                    invitees = if (invitees.any { it.handle == user.handle }) {
                                        // Users are matched by handle, not by object identity. For
                                        // example, with [ana, beto] selected, tapping beto leaves
                                        // [ana], and any other entry with the same handle is
                                        // removed as well.
                                        invitees.filter { it.handle != user.handle }
                                    } else {
                                        // An unmatched user is appended at the end, so the list
                                        // keeps the order in which people were picked: tapping
                                        // carla on [ana] gives [ana, carla].
                                        invitees + user
                                    }
                                    inviteError = false
                                }
                            )
                            // The warning needs both conditions. Picking anyone clears the flag in
                            // onToggle, and a non-empty list hides the text anyway, so it can only
                            // reappear after another rejected submit.
                            if (inviteError && invitees.isEmpty()) {
                                Text(
                                    text = "Elige al menos una persona a invitar",
                                    color = Color(0xFFFF6B6B),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }

                // Submission Button
                item {
                    // Each tap builds a new draft from the current state. Blank titles get the
                    // fallback, and invitee handles are mapped only in private mode, so a public
                    // draft carries an empty list even when the picker still holds users.
                    Button(
                        onClick = {
                            val finalTitle = if (title.isBlank()) "Nuevo Evento Ejecutivo Waijep" else title
                            val draft = CreateEventDraft(
                                title = finalTitle,
                                venue = venue,
                                city = city,
                                dateDay = dateDay,
                                dateMonth = dateMonth,
                                time = time,
                                tierName = tierName,
                                isPrivate = isPrivate,
                                // Invitee handles are only sent for private events.
                                invitees = if (isPrivate) invitees.map { it.handle } else emptyList(),
                                latitude = latitude,
                                longitude = longitude
                            )
                            if (isPrivate && invitees.isEmpty()) {
                                // The draft built above is thrown away in this branch. Setting the
                                // flag shows the red warning under the picker, and onSubmit is not
                                // called.
                                inviteError = true
                            } else {
                                // The sheet neither clears its fields nor closes itself after
                                // handing over the draft. Closing it, and acting on the public or
                                // private notice, is up to the caller.
                                onSubmit(draft)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp).testTag("submit_create_event_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = if (isPrivate) GoldJDS else ElectricCyan)
                    ) {
                        Icon(imageVector = Icons.Default.Event, contentDescription = null, modifier = Modifier.size(18.dp), tint = OnAccent)
                        Spacer(modifier = Modifier.width(8.dp))
                        // The label mirrors the privacy mode, naming friends for private events
                        // and followers for public ones, in step with the helper text above.
                        Text(
                            text = if (isPrivate) "CREAR Y NOTIFICAR A AMIGOS" else "CREAR Y NOTIFICAR A SEGUIDORES",
                            color = OnAccent,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
