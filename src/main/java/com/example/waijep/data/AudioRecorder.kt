package com.example.waijep.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Graba notas de voz del micrófono en AAC/MPEG-4 dentro de la caché.
 */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** Empieza a grabar; false si el micrófono no está disponible (p. ej. sin permiso). */
    fun start(): Boolean {
        if (recorder != null) return true
        val out = File(context.cacheDir, "voz_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            r.release()
            out.delete()
            false
        }
    }

    /** Termina la grabación: (archivo, duración en ms), o null si no había nada grabado. */
    fun stop(): Pair<File, Long>? {
        val r = recorder ?: return null
        val out = file ?: return null
        recorder = null
        file = null
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        return try {
            r.stop()
            out to durationMs
        } catch (e: Exception) {
            // stop() throws when almost nothing was recorded; that file is unusable.
            out.delete()
            null
        } finally {
            r.release()
        }
    }

    /** Descarta la grabación en curso, si la hay. */
    fun cancel() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        r.release()
        file?.delete()
        file = null
    }
}
