package com.example.waijep.data

import java.io.IOException

/**
 * Texto para mostrar al usuario por un error de red, del servidor o de la sesión.
 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> when {
        // The server's own text comes first (a wrong password on login is also a 401).
        !message.isNullOrBlank() -> message.orEmpty()
        status == 401 -> "Tu sesión expiró. Inicia sesión de nuevo."
        status >= 500 -> "El servidor no está disponible. Inténtalo más tarde."
        else -> "No se pudo completar la solicitud (error $status)."
    }
    is MediaException -> message ?: "No se pudo preparar el archivo."
    is IOException -> "Sin conexión con el servidor. Revisa tu red e inténtalo de nuevo."
    else -> "Algo salió mal. Inténtalo de nuevo."
}

/** Igual que [Throwable.userMessage], como función. */
@JvmName("userMessageOf")
fun userMessage(e: Throwable): String = e.userMessage()
