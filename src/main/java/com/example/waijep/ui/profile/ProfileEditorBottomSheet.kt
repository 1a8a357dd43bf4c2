/*
 * Shows a modal bottom sheet for editing a user's name, handle, bio and avatar, holding the edits
 * in local Compose state seeded from the passed UserProfile. Picking an image from the gallery or
 * camera hands the Uri to onAvatarPicked, which owns the upload and must call back with an error
 * message or null so the sheet leaves its uploading state. The displayed avatar changes only when
 * the caller's userProfile.avatarUrl changes, through the LaunchedEffect. Saving passes all four
 * current values to onSaveProfile and leaves closing the sheet to the caller.
 */
package com.example.waijep.ui.profile

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.*
import com.example.waijep.model.UserProfile
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.rememberMediaPickers

/**
 * onSaveProfile receives fullName, handle, bio and avatarUrl in that order. onAvatarPicked
 * receives the chosen Uri and a completion callback that must eventually be invoked, or both
 * picker buttons stay disabled. The default sheetState skips the partially expanded state, so the
 * sheet opens at full height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditorBottomSheet(
    userProfile: UserProfile,
    onDismiss: () -> Unit,
    onSaveProfile: (String, String, String, String) -> Unit,
    onAvatarPicked: (Uri, (String?) -> Unit) -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
) {
    // remember has no key, so these fields keep the user's edits across recompositions and are not
    // reset if a different userProfile arrives later while the sheet is shown.
    var fullName by remember { mutableStateOf(userProfile.fullName) }
    var handle by remember { mutableStateOf(userProfile.handle) }
    var bio by remember { mutableStateOf(userProfile.bio) }
    // This is the only field also written from outside the form: the LaunchedEffect below
    // overwrites it whenever userProfile.avatarUrl changes, replacing any earlier value.
    var avatarUrl by remember { mutableStateOf(userProfile.avatarUrl) }
    // Set to true when a pick starts and back to false only inside the completion callback; while
    // true, the Galería and Cámara buttons are disabled and a progress line is shown.
    var avatarUploading by remember { mutableStateOf(false) }
    // Holds the message from the last failed upload; null means no error is shown.
    var avatarUploadError by remember { mutableStateOf<String?>(null) }

    // Keep the shown avatar in sync with external updates to the profile
    LaunchedEffect(userProfile.avatarUrl) { avatarUrl = userProfile.avatarUrl }

    // The pick handler gets only a Uri; the new URL is never read from the callback, so the avatar
    // updates only after the caller's profile carries the new avatarUrl.
    val pickers = rememberMediaPickers { uri ->
        avatarUploading = true
        // Clearing here means a previous failure message disappears as soon as a new pick starts,
        // rather than lingering beside the uploading text.
        avatarUploadError = null
        // The callback reports an error message, or null on success
        onAvatarPicked(uri) { err ->
            avatarUploading = false
            // A null err both ends the uploading state and hides any error, so a successful upload
            // leaves no message.
            avatarUploadError = err
        }
    }

    // dragHandle is null, so the header row below, with its close button, is the sheet's only
    // visible top control; swiping or tapping outside also ends in onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("profile_editor_sheet"),
        sheetState = sheetState,
        containerColor = OnyxSurface,
        dragHandle = null
    ) {
        // The column is capped at 92% of the available height; the header keeps its natural height
        // and the LazyColumn's weight(1f) takes the rest, so only the form area scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .background(OnyxSurface)
                .padding(bottom = 24.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(36.dp).clip(CircleShape).background(ElectricCyan.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(20.dp), tint = ElectricCyan)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("EDITAR PERFIL", color = PureWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("Tu nombre, biografía y foto de perfil", color = SlateGreyLight, fontSize = 11.sp)
                    }
                }
                // Closing calls onDismiss directly and does not save; unsaved edits live only in
                // this composable's remembered state.
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_profile_editor_button")) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }

            // Holds two items: the avatar block and the whole form in one item, so the text fields
            // and save button scroll as a single unit with 14.dp between the two items.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // BottomEnd alignment places the later child, the camera badge, over the
                        // avatar's lower-right corner, drawn on top because it comes second.
                        Box(contentAlignment = Alignment.BottomEnd) {
                            Avatar(avatarUrl, fullName, 80.dp, Modifier.border(2.dp, ElectricCyan, CircleShape))
                            // The badge has no click handler; only the two buttons below start a
                            // pick.
                            Box(
                                modifier = Modifier.size(26.dp).clip(CircleShape).background(ElectricCyan),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.AddAPhoto, contentDescription = null, modifier = Modifier.size(14.dp), tint = OnAccent)
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Both buttons use the same enabled flag, so a second pick cannot
                            // start until the first upload's callback has run.
                            OutlinedButton(
                                onClick = pickers.pickPhotoOnly,
                                modifier = Modifier.testTag("avatar_gallery_btn"),
                                enabled = !avatarUploading,
                                shape = RoundedCornerShape(10.dp)
                            ) { Text("Galería") }
                            OutlinedButton(
                                onClick = pickers.takePhoto,
                                modifier = Modifier.testTag("avatar_camera_btn"),
                                enabled = !avatarUploading,
                                shape = RoundedCornerShape(10.dp)
                            ) { Text("Cámara") }
                        }
                        // The uploading text and the error text can't both come from the same
                        // pick, since starting a pick clears the error and the callback clears
                        // uploading.
                        if (avatarUploading) {
                            Spacer(Modifier.height(6.dp))
                            Text("Subiendo foto...", color = SlateGreyLight, fontSize = 11.5.sp)
                        }
                        avatarUploadError?.let {
                            Spacer(Modifier.height(6.dp))
                            // The error message is shown as given by the caller, with a fixed red
                            // colour rather than a theme colour.
                            Text(it, color = Color(0xFFFF6B6B), fontSize = 11.5.sp)
                        }
                    }
                }

                item {
                    OutlinedTextField(
                        value = fullName,
                        onValueChange = { fullName = it },
                        modifier = Modifier.fillMaxWidth().testTag("edit_profile_name_input"),
                        label = { Text("Nombre") },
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
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = handle,
                        onValueChange = { handle = it },
                        modifier = Modifier.fillMaxWidth().testTag("edit_profile_handle_input"),
                        label = { Text("Usuario") },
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
                    Spacer(Modifier.height(10.dp))
                    // Unlike the two single-line fields above, the bio allows line breaks and
                    // grows from 3 to at most 4 visible lines.
                    OutlinedTextField(
                        value = bio,
                        onValueChange = { bio = it },
                        modifier = Modifier.fillMaxWidth().testTag("edit_profile_bio_input"),
                        label = { Text("Biografía") },
                        shape = RoundedCornerShape(10.dp),
                        singleLine = false,
                        minLines = 3,
                        maxLines = 4,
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
                    Spacer(Modifier.height(12.dp))
                    // Save reads the current state values at click time; it stays enabled during
                    // an upload, so it then sends whatever avatarUrl is shown at that moment.
                    Button(
                        onClick = { onSaveProfile(fullName, handle, bio, avatarUrl) },
                        modifier = Modifier.fillMaxWidth().height(46.dp).testTag("save_profile_button"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan)
                    ) {
                        Text("Guardar")
                    }
                }
            }
        }
    }
}
