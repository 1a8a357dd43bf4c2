package com.example.waijep.data

/**
 * Respuesta no 2xx del servidor: [status] es el código HTTP y el mensaje el texto que envió.
 */
class ApiException(val status: Int, message: String) : Exception(message)
