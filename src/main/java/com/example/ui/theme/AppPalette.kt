package com.example.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.waijep.data.ThemeMode

/**
 * Mutable, observable theme state read by the color accessors in Color.kt.
 * Compose recompositions read them as snapshot state, so toggling Light ↔ Dark ↔
 * System (and high-contrast) recolors the entire app immediately.
 */
object AppPalette {
    var themeMode by mutableStateOf(ThemeMode.DARK)
    /**
     * Written by WaijepTheme to match its resolved darkTheme. Every pick() call reads it.
     */
    var isDark by mutableStateOf(true)
    var highContrast by mutableStateOf(false)
}
