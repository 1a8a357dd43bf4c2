/*
 * Shows a bottom sheet that collects one photo or video, a post-or-story mode, a caption and a
 * location opt-in, then hands them to the caller's onPublish callback. All inputs live in
 * remembered state inside PostComposerSheet. The media pickers write mediaUri and isVideo, the
 * permission launcher writes shareLocation, and the publish button sets publishing. While
 * publishing is true, every input and the publish button are disabled and dismiss requests are
 * ignored, until the onDone callback passed to onPublish clears it. The small private composables
 * at the end only supply icons, labels and placeholder text.
 */
package com.example.waijep.ui.post

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.OnAccent
import com.example.ui.theme.OnyxCard
import com.example.ui.theme.OnyxCardBorder
import com.example.ui.theme.OnyxSurface
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.ui.theme.SlateGreyLight
import com.example.waijep.ui.components.rememberMediaPickers

/**
 * Creates a new post or story.
 *
 * Publishing is delegated to [onPublish]; the device side effects (gallery/camera
 * pickers via rememberMediaPickers, and the location permission prompt backing the
 * "Añadir mi ubicación" toggle) live here in the UI layer.
 *
 * @param onPublish Invoked with (mediaUri, contentType, caption, shareLocation, onDone).
 *   `contentType` is "POST" or "STORY". `onDone` ends the publishing state; a non-null
 *   message passed to it is shown as an error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostComposerSheet(
    initialMode: String,
    onDismiss: () -> Unit,
    onPublish: (Uri, contentType: String, caption: String, shareLocation: Boolean, onDone: (String?) -> Unit) -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
) {
    // Used for the MIME type lookup on picked media, for the permission checks and for the denial
    // toast.
    val context = LocalContext.current

    // The remember has no key, so a later change to initialMode does not reset the mode while this
    // sheet stays in composition.
    var selectedMode by remember { mutableStateOf(initialMode) }      // "POST" | "STORY"
    // Null means nothing has been chosen yet, and that alone keeps the publish button disabled.
    var mediaUri by remember { mutableStateOf<Uri?>(null) }
    // Chooses between the video placeholder and the image preview in the media box.
    var isVideo by remember { mutableStateOf(false) }
    var caption by remember { mutableStateOf("") }
    var shareLocation by remember { mutableStateOf(false) }
    // True from the publish tap until onDone is called. It disables every control and makes both
    // dismiss paths do nothing.
    var publishing by remember { mutableStateOf(false) }
    // Shown below the location row. It is cleared by a new pick or a new publish attempt and is
    // set only by a non-null onDone message.
    var error by remember { mutableStateOf<String?>(null) }

    // Each pick from gallery, camera or video recorder lands here and replaces any earlier media.
    val pickers = rememberMediaPickers { uri ->
        mediaUri = uri
        // A null MIME type counts as an image. For example "video/mp4" gives true, while
        // "image/jpeg" or an unknown type gives false.
        isVideo = context.contentResolver.getType(uri)?.startsWith("video/") == true
        // Clears the error so a failed upload's message disappears once the user picks new media.
        error = null
    }

    // Location is an optional, explicit opt-in: the toggle only records the user's choice.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        shareLocation = grants.values.any { it }
        // The toggle turns on if either permission was granted. For example {FINE=false,
        // COARSE=true} gives true. Only when both are denied does it stay off and show the toast.
        if (!shareLocation) {
            Toast.makeText(context, "Sin permiso de ubicación no se puede añadir el lugar.", Toast.LENGTH_LONG).show()
        }
    }

    // Either fine or coarse permission is enough, which matches the any() rule in the launcher
    // result above.
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Colors for the caption field, rebuilt on each recomposition.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = PureWhite,
        unfocusedTextColor = PureWhite,
        focusedContainerColor = OnyxCard,
        unfocusedContainerColor = OnyxCard,
        focusedBorderColor = ElectricCyan,
        unfocusedBorderColor = OnyxCardBorder
    )

    // A scrim tap, swipe or back press only reaches onDismiss when no upload is in flight.
    ModalBottomSheet(
        onDismissRequest = { if (!publishing) onDismiss() },
        sheetState = sheetState,
        containerColor = OnyxSurface,
        modifier = Modifier.testTag("post_composer_sheet")
    ) {
        // The column scrolls so the fixed-ratio preview and the controls below it can still be
        // reached on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            // ── Header ──────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Any mode other than "STORY" shows the post title. The same rule picks the
                // publish label further down.
                Text(
                    text = if (selectedMode == "STORY") "NUEVA HISTORIA" else "NUEVA PUBLICACIÓN",
                    color = PureWhite,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // Guarded by the same publishing check as the sheet's own dismiss request.
                IconButton(
                    onClick = { if (!publishing) onDismiss() }
                ) {
                    closeIcon()
                }
            }

            // ── Publication kind: Post vs Story ─────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each pair holds the mode key and its label. The key is stored in selectedMode
                // and is passed unchanged to onPublish as contentType.
                listOf("POST" to "Publicación", "STORY" to "Historia (24 h)").forEach { (mode, label) ->
                    val active = selectedMode == mode
                    // While publishing, the disabled colors replace the cyan highlight, so neither
                    // mode looks selected.
                    Button(
                        onClick = { selectedMode = mode },
                        modifier = Modifier.weight(1f).height(40.dp).testTag("composer_mode_$mode"),
                        shape = RoundedCornerShape(10.dp),
                        enabled = !publishing,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (active) ElectricCyan else OnyxCard,
                            contentColor = if (active) OnAccent else SlateGreyLight,
                            disabledContainerColor = OnyxCard,
                            disabledContentColor = SlateGrey
                        )
                    ) {
                        Text(label, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // ── Media preview ───────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.2f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(OnyxCard)
                    .border(1.dp, OnyxCardBorder, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A local copy is needed because mediaUri is a delegated var and cannot be
                // smart-cast to non-null.
                val uri = mediaUri
                // The branches are checked in order: no media shows a hint, a video shows an icon
                // and no thumbnail, and anything else is loaded as a cropped image preview.
                when {
                    uri == null -> Text(
                        "Elige una foto o un video",
                        color = SlateGrey,
                        fontSize = 13.sp
                    )
                    // Videos get no frame preview, only this icon and a ready message.
                    isVideo -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.Videocam,
                            contentDescription = null,
                            tint = ElectricCyan,
                            modifier = Modifier.size(40.dp)
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Video listo para publicar",
                            color = PureWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    else -> AsyncImage(
                        model = uri,
                        contentDescription = "Vista previa",
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.2f),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // ── Media picker actions ────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Gallery, camera and recorder buttons all report back through the picker callback
                // above and are locked while publishing.
                OutlinedButton(
                    onClick = pickers.pickPhotoOrVideo,
                    modifier = Modifier.weight(1f).testTag("composer_gallery_btn"),
                    shape = RoundedCornerShape(10.dp),
                    enabled = !publishing
                ) { galleryButtonLabel() }
                OutlinedButton(
                    onClick = pickers.takePhoto,
                    modifier = Modifier.weight(1f).testTag("composer_photo_btn"),
                    shape = RoundedCornerShape(10.dp),
                    enabled = !publishing
                ) { photoButtonLabel() }
                OutlinedButton(
                    onClick = pickers.recordVideo,
                    modifier = Modifier.weight(1f).testTag("composer_video_btn"),
                    shape = RoundedCornerShape(10.dp),
                    enabled = !publishing
                ) { videoButtonLabel() }
            }

            Spacer(Modifier.height(12.dp))

            // ── Caption ─────────────────────────────────────────
            OutlinedTextField(
                value = caption,
                onValueChange = { caption = it },
                modifier = Modifier.fillMaxWidth().testTag("composer_caption_input"),
                placeholder = { captionPlaceholder() },
                shape = RoundedCornerShape(10.dp),
                enabled = !publishing,
                maxLines = 5,
                minLines = 2,
                colors = fieldColors
            )

            Spacer(Modifier.height(8.dp))

            // ── Location opt-in ("Añadir mi ubicación") ─────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The inner row keeps the icon and label together, and SpaceBetween in the outer
                // row pushes the switch to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.LocationOn,
                        contentDescription = null,
                        tint = ElectricCyan,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Añadir mi ubicación", color = PureWhite, fontSize = 13.sp)
                }
                // Switching on without permission does not change shareLocation here. It starts a
                // permission request, and the launcher result decides the final value.
                Switch(
                    checked = shareLocation,
                    onCheckedChange = { wantOn ->
                        if (wantOn && !hasLocationPermission()) {
                            // Both permissions are requested together, so granting only
                            // approximate location still turns the toggle on.
                            locationPermissionLauncher.launch(
                                arrayOf(
                                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        } else {
                            // Reached when switching off, which never needs a prompt, or when
                            // switching on with permission already held.
                            shareLocation = wantOn
                        }
                    },
                    modifier = Modifier.testTag("composer_location_switch"),
                    enabled = !publishing,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = OnAccent,
                        checkedTrackColor = ElectricCyan
                    )
                )
            }

            // Shown only when an error message exists, so no space is reserved otherwise.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp)
            }

            Spacer(Modifier.height(14.dp))

            // ── Publish ─────────────────────────────────────────
            val canPublish = mediaUri != null && !publishing
            // The button is enabled only when media is chosen and no upload is running. The click
            // re-reads mediaUri and returns if it is null. It sets publishing and clears error
            // before calling onPublish. On success this sheet does not call onDismiss, so closing
            // is left to the caller.
            Button(
                onClick = {
                    val uri = mediaUri ?: return@Button
                    publishing = true
                    error = null
                    onPublish(uri, selectedMode, caption, shareLocation) { err ->
                        publishing = false
                        // A null message means success. The earlier error was already cleared
                        // before onPublish was called, so it stays empty.
                        if (err != null) error = err
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("composer_publish_btn"),
                enabled = canPublish,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ElectricCyan,
                    disabledContainerColor = OnyxCard
                )
            ) {
                // While uploading, the button shows a spinner and "Subiendo...". Otherwise it
                // shows a label that depends on the mode.
                if (publishing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = OnAccent,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Subiendo...", color = OnAccent, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                } else {
                    // The text turns grey when no media is chosen, to match the disabled container
                    // color.
                    Text(
                        if (selectedMode == "STORY") "PUBLICAR HISTORIA" else "PUBLICAR",
                        color = if (mediaUri != null) OnAccent else SlateGrey,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

/**
 * The close icon carries a content description, unlike the decorative icons elsewhere in this
 * sheet.
 */
@Composable
private fun closeIcon() {
    Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = SlateGreyLight)
}

/**
 * The three picker labels differ only in icon and text, and all go through pickerLabel.
 */
@Composable
private fun galleryButtonLabel() = pickerLabel(Icons.Default.PhotoLibrary, "Galería")

@Composable
private fun photoButtonLabel() = pickerLabel(Icons.Default.PhotoCamera, "Foto")

@Composable
private fun videoButtonLabel() = pickerLabel(Icons.Default.Videocam, "Video")

/**
 * Emits the icon, a spacer and the text without a layout of its own. The calling OutlinedButton's
 * content row places them side by side.
 */
@Composable
private fun pickerLabel(icon: ImageVector, label: String) {
    Icon(icon, contentDescription = null, tint = ElectricCyan, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(label, color = PureWhite, fontSize = 12.sp)
}

/**
 * Placeholder text for the caption field, shown only while the caption is empty.
 */
@Composable
private fun captionPlaceholder() {
    Text("Escribe una descripción...", color = SlateGrey, fontSize = 13.sp)
}
