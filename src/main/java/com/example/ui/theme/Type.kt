package com.example.ui.theme

import androidx.compose.material3.Typography

/** Material 3's default type scale; the app scales it through LocalDensity (TextSize). */
val typography = Typography()
