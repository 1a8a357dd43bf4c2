package com.example.waijep.data

/**
 * Modo de apariencia.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
