package com.example.waijep.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Geocoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Archivo listo para subir: [main], la miniatura de un video y su duración en segundos. */
class PreparedMedia(val main: UploadPart, val thumb: UploadPart?, val durationSec: Int)

/**
 * Prepara fotos y videos elegidos para subirlos, y da la ubicación actual con su nombre.
 */
class MediaHelper(private val context: Context) {

    /** El archivo tal cual (parte `file`); si es video, además su primer fotograma (`thumb`) y duración. */
    suspend fun prepare(uri: Uri): PreparedMedia = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "image/jpeg"
        val length = runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull()
            ?: throw MediaException("No se pudo leer el archivo.")
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
        val main = UploadPart("file", "media.$ext", mime, length) {
            resolver.openInputStream(uri) ?: throw MediaException("No se pudo leer el archivo.")
        }
        if (!mime.startsWith("video/")) return@withContext PreparedMedia(main, null, 0)
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val thumb = retriever.getFrameAtTime(0)?.let { jpegPart("thumb", "thumb.jpg", it) }
            PreparedMedia(main, thumb, (durationMs / 1000).toInt())
        } catch (e: Exception) {
            // Without metadata the video still goes up, with no thumbnail and no duration.
            PreparedMedia(main, null, 0)
        } finally {
            retriever.release()
        }
    }

    /** La imagen reducida a 1024 px como máximo y recomprimida en JPEG. */
    suspend fun prepareAvatar(uri: Uri): UploadPart = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
        val bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw MediaException("No se pudo leer la imagen.")
        jpegPart("file", "avatar.jpg", bitmap)
    }

    /** Coordenadas actuales y el nombre de la ciudad ("" si no se conoce); null sin permiso o sin fix. */
    suspend fun currentLocation(): GeoInfo? {
        val (lat, lng) = LocationHelper.getCurrentLocation(context) ?: return null
        val place = withContext(Dispatchers.IO) {
            runCatching {
                @Suppress("DEPRECATION")
                Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)
                    ?.firstOrNull()?.let { it.locality ?: it.subAdminArea ?: it.adminArea }
            }.getOrNull()
        }
        return GeoInfo(lat, lng, place.orEmpty())
    }

    private fun jpegPart(field: String, filename: String, bitmap: Bitmap): UploadPart {
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        return UploadPart(field, filename, "image/jpeg", bytes.size.toLong()) { ByteArrayInputStream(bytes) }
    }
}
