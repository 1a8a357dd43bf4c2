package com.example.waijep.data

import java.io.InputStream

/**
 * Una parte de subida. [open] es una factoría que abre el stream del contenido,
 * cuyo tamaño es [length].
 */
class UploadPart(
    val fieldName: String,
    val filename: String,
    val mime: String,
    val length: Long,
    val open: () -> InputStream
)
