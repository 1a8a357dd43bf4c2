/*
 * Shows a blocking dialog that requests camera, microphone, location and version-dependent
 * notification and media permissions in one batch. onFinished runs after the system result or when
 * the user declines.
 */
package com.example.waijep.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.ui.theme.onyxCard

private fun requiredPermissions(): Array<String> {
    val list = mutableListOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    // On API 33 and above, notifications and separate image and video reads are requested; older
    // versions request the broad external-storage read instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        list += Manifest.permission.POST_NOTIFICATIONS
        list += Manifest.permission.READ_MEDIA_IMAGES
        list += Manifest.permission.READ_MEDIA_VIDEO
    } else {
        list += Manifest.permission.READ_EXTERNAL_STORAGE
    }
    return list.toTypedArray()
}

/**
 * Aviso bloqueante: pide todos los permisos de una vez
 * usando el contrato estandar del Activity Result API.
 */
@Composable
fun PermissionsOnboardingDialog(onFinished: () -> Unit) {
    // The result callback ignores which permissions were granted, so onFinished runs whatever the
    // user chose.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { onFinished() }
    AlertDialog(
        onDismissRequest = {},
        containerColor = onyxCard,
        title = { Text("Permisos") },
        text = { Text("La app necesita acceso a la camara, el microfono, la ubicacion, las notificaciones y tus archivos.") },
        confirmButton = { TextButton(onClick = { launcher.launch(requiredPermissions()) }) { Text("Permitir") } },
        dismissButton = { TextButton(onClick = onFinished) { Text("Ahora no") } },
    )
}
