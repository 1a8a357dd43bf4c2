package com.example.waijep.data

/**
 * Estado global del proceso.
 */
object AppState {
    /** Escrito por MainActivity: verdadero sólo entre onStart y onStop. */
    @Volatile var isForeground: Boolean = false

    /** Handle del usuario con sesión, leído por el repositorio. */
    @Volatile var handle: String? = null
}
