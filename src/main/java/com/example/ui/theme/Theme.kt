/*
 * Builds the Material color scheme from the palette accessors and applies it, along with the
 * system bar colors, to the composition. WaijepTheme first resolves a dark flag from
 * AppPalette.themeMode and writes it into AppPalette.isDark. Only then does it read the accessors,
 * so every color chosen in this pass matches that flag. MyApplicationTheme is a thin entry point
 * that forwards to it.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.example.waijep.data.ThemeMode

@Composable
fun WaijepTheme(
    darkTheme: Boolean = when (AppPalette.themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    },
    content: @Composable () -> Unit
) {
    // Sync palette before anything reads a color, so this render is correct.
    if (AppPalette.isDark != darkTheme) AppPalette.isDark = darkTheme

    // Both branches pass the same accessors, and the values differ only because pick consults
    // isDark, which was updated just above.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = ElectricCyan,
            onPrimary = OnAccent,
            primaryContainer = ElectricCyanDark,
            onPrimaryContainer = OnAccent,
            secondary = SlateGrey,
            onSecondary = OnAccent,
            tertiary = GoldJDS,
            onTertiary = OnyxBlack,
            background = OnyxBlack,
            onBackground = OffWhite,
            surface = OnyxSurface,
            onSurface = OffWhite,
            surfaceVariant = OnyxCard,
            onSurfaceVariant = SlateGreyLight,
            error = CrimsonRed,
            outline = OnyxCardBorder
        )
    } else {
        // Same brand colors, inverted contrast: light surfaces, dark text.
        lightColorScheme(
            primary = ElectricCyan,
            onPrimary = OnAccent,
            primaryContainer = ElectricCyanDark,
            onPrimaryContainer = OnAccent,
            secondary = SlateGrey,
            onSecondary = OnAccent,
            tertiary = GoldJDS,
            onTertiary = OnyxBlack,
            background = OnyxBlack,
            onBackground = OffWhite,
            surface = OnyxSurface,
            onSurface = OffWhite,
            surfaceVariant = OnyxCard,
            onSurfaceVariant = SlateGreyLight,
            error = CrimsonRed,
            outline = OnyxCardBorder
        )
    }

    val view = LocalView.current
    // Skipped in edit mode, where there is no real window to change.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is not an Activity, the safe cast yields null and the bar
            // colors are left unchanged.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                // The bars use the background color, so they follow the current dark or light
                // value of OnyxBlack.
                window.statusBarColor = OnyxBlack.toArgb()
                window.navigationBarColor = OnyxBlack.toArgb()
                val controller = WindowCompat.getInsetsController(window, view)
                // Light theme needs dark icons on the status bar; dark theme needs light icons.
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // By default this follows the device dark setting rather than AppPalette.themeMode.
    WaijepTheme(darkTheme = darkTheme, content = content)
}
