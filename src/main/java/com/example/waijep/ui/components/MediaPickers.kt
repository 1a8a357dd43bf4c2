/*
 * Gives a composable screen four actions that attach one media item and pass its Uri to onPicked.
 * Gallery picks go straight to the system photo picker. Camera actions first check the CAMERA
 * permission. Then they create an empty file in cache/captures, exposed through a FileProvider
 * Uri, store that Uri in captureUri and launch the capture. The result callback reads captureUri
 * back. If permission is missing, the camera action waits in pendingCamera until the permission
 * result arrives. The launchers are registered during composition, so rememberMediaPickers must be
 * called from a composable.
 */
package com.example.waijep.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Plain holder of the four launch callbacks. A new instance is built on every recomposition.
 */
class MediaPickers(
    val pickPhotoOrVideo: () -> Unit,
    val pickPhotoOnly: () -> Unit,
    val takePhoto: () -> Unit,
    val recordVideo: () -> Unit
)

/**
 * Helpers para elegir/adjuntar medios desde la galería o la cámara.
 * Las capturas de cámara se guardan en caché y se comparten vía FileProvider.
 */
@Composable
fun rememberMediaPickers(onPicked: (Uri) -> Unit): MediaPickers {
    val context = LocalContext.current
    /**
     * Remembered so the capture result, which arrives later, can still read the Uri set before
     * launch. Only the latest capture's Uri is kept.
     */
    val captureUri = remember { mutableStateOf<Uri?>(null) }
    // La acción de cámara queda en espera del permiso CAMERA.
    val pendingCamera = remember { mutableStateOf<(() -> Unit)?>(null) }

    /**
     * A picker result is null when the user cancels, and then onPicked is not called.
     */
    val pickAny = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(onPicked)
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(onPicked)
    }
    /**
     * ok is false when the capture is cancelled or fails, and nothing is passed on.
     */
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) captureUri.value?.let(onPicked)
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        if (ok) captureUri.value?.let(onPicked)
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val deferred = pendingCamera.value
        // Cleared before running, so a later permission result cannot replay an old action.
        pendingCamera.value = null
        if (granted && deferred != null) {
            deferred()
        } else {
            Toast.makeText(context, "Sin permiso de cámara no se puede tomar fotos ni videos.", Toast.LENGTH_LONG).show()
        }
    }

    // Toma foto/video solo si ya hay permiso; si no, lo pide y difiere la acción.
    fun withCamera(action: () -> Unit) {
        // Permission is checked on every tap, so an action runs at once when permission is already
        // granted.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            action()
        } else {
            pendingCamera.value = action
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    return MediaPickers(
        pickPhotoOrVideo = {
            pickAny.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        },
        pickPhotoOnly = {
            pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        takePhoto = {
            withCamera {
                // Each capture gets its own new file, so earlier captures are not overwritten.
                val uri = newCaptureUri(context, ".jpg")
                captureUri.value = uri
                takePicture.launch(uri)
            }
        },
        recordVideo = {
            withCamera {
                val uri = newCaptureUri(context, ".mp4")
                captureUri.value = uri
                captureVideo.launch(uri)
            }
        },
    )
}

/**
 * createTempFile puts a random part between "cap_" and the extension, for example cap_12345.jpg.
 * mkdirs does nothing when the folder already exists. getUriForFile throws
 * IllegalArgumentException unless a provider with this authority is declared and its paths cover
 * cache/captures.
 */
private fun newCaptureUri(context: Context, extension: String): Uri {
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    val file = File.createTempFile("cap_", extension, dir)
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
