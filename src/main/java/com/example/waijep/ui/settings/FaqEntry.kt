package com.example.waijep.ui.settings

/** Pregunta frecuente con su respuesta. */
internal data class FaqEntry(val q: String, val a: String)
