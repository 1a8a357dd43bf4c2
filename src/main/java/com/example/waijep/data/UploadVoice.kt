/*
 * Uploads a recorded voice file to /media as one part and returns a body holding the returned url
 * and the duration in milliseconds.
 */
package com.example.waijep.data

import java.io.File
import java.io.FileInputStream
import org.json.JSONObject

internal suspend fun ApiClient.uploadVoice(file: File, durationMs: Long): JSONObject = try {
    val parts = listOf(
        UploadPart(
            "file",
            "voz.m4a",
            "audio/mp4",
            file.length()
        ) { FileInputStream(file) }
    )
    val up = upload("/media", parts)
    JSONObject().put("audio_url", up.str("url")).put("audio_ms", durationMs.toInt())
} finally {
    // Runs after both success and failure, so the file is deleted either way.
    file.delete()
}
