/*
 * Stores appearance and accessibility settings in a private SharedPreferences file. Every read
 * goes to the preferences and every write is applied asynchronously, so nothing is cached in this
 * class.
 */
package com.example.waijep.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferencias de ajustes de la app (apariencia y accesibilidad), en SharedPreferences.
 */
class SettingsPreferenceManager(context: Context) {
    companion object {
        private const val KEY_THEME_MODE = "key_theme_mode"
        private const val KEY_HIGH_CONTRAST = "key_high_contrast"
        private const val KEY_TEXT_SIZE = "key_text_size"
        private const val KEY_REDUCED_MOTION = "key_reduced_motion"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("waijep_settings_prefs", Context.MODE_PRIVATE)

    /** Oscuro por defecto, como AppPalette. */
    var themeMode: ThemeMode
        get() = ThemeMode.entries.firstOrNull { it.name == prefs.getString(KEY_THEME_MODE, null) } ?: ThemeMode.DARK
        set(value) = prefs.edit().putString(KEY_THEME_MODE, value.name).apply()

    var highContrast: Boolean
        get() = prefs.getBoolean(KEY_HIGH_CONTRAST, false)
        set(value) = prefs.edit().putBoolean(KEY_HIGH_CONTRAST, value).apply()

    /**
     * Stored by enum name; a missing or unknown name, for example after a constant is renamed,
     * reads back as NORMAL instead of throwing.
     */
    var textSize: TextSize
        get() = TextSize.entries.firstOrNull { it.name == prefs.getString(KEY_TEXT_SIZE, null) } ?: TextSize.NORMAL
        set(value) = prefs.edit().putString(KEY_TEXT_SIZE, value.name).apply()

    fun getReducedMotion(): Boolean = prefs.getBoolean(KEY_REDUCED_MOTION, false)

    /**
     * apply writes to disk in the background, but a get right after it already sees the new value
     * because SharedPreferences updates its in-memory copy at once.
     */
    fun setReducedMotion(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REDUCED_MOTION, enabled).apply()
    }
}
