package com.example.waijep.data

/**
 * Escala de tamaño de la app, con su etiqueta visible.
 */
enum class TextSize(val scale: Float, val label: String) {
    SMALL(0.88f, "Pequeño"),
    /**
     * Multiplier 1.00 keeps sizes unchanged; LARGE turns 16sp into 18.4sp.
     */
    NORMAL(1.00f, "Normal"),
    LARGE(1.15f, "Grande"),
    XLARGE(1.30f, "Muy grande")
}
