/*
 * Resolves each theme color at read time from the shared AppPalette state. The getter-backed vals
 * call one of the two pick overloads on every access. A read during composition therefore observes
 * isDark and highContrast, and is repeated when either changes. Colors declared with a plain
 * initializer are built once and stay the same in every mode.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Ignores highContrast, so a color with only two values looks the same whether high contrast is on
 * or off.
 */
private fun pick(dark: Long, light: Long): Color {
    return Color(if (AppPalette.isDark) dark else light)
}

/**
 * High contrast first selects its own pair, then isDark chooses within that pair; with
 * highContrast false this returns the same result as the two-argument pick.
 */
private fun pick(dark: Long, light: Long, darkHC: Long, lightHC: Long): Color {
    val useHC = AppPalette.highContrast
    return Color(
        if (useHC) {
            if (AppPalette.isDark) darkHC else lightHC
        } else {
            if (AppPalette.isDark) dark else light
        }
    )
}

val OnyxBlack: Color get() = pick(0xFF121212, 0xFFF4F5F8)
val OnyxSurface: Color get() = pick(0xFF18181A, 0xFFFFFFFF)
val OnyxCard: Color get() = pick(0xFF202024, 0xFFEBEDF2)
val OnyxCardBorder: Color get() = pick(0xFF2D2D34, 0xFFD3D6DE, 0xFF6E6E78, 0xFF8A8D96)
val SlateGrey: Color get() = pick(0xFF8E8E93, 0xFF6B6D74, 0xFFC6C7CC, 0xFF3A3B40)
val SlateGreyLight: Color get() = pick(0xFFAEB0B6, 0xFF4B4D54, 0xFFE2E3E6, 0xFF222327)
val SlateGreyDark: Color get() = pick(0xFF48484A, 0xFFB4B7BF)
val PureWhite: Color get() = pick(0xFFFFFFFF, 0xFF0E0E12)
val OffWhite: Color get() = pick(0xFFF2F2F7, 0xFF1A1A1F)
val OnAccent: Color = Color(0xFFFFFFFF)

val BrandBlue: Color get() = pick(0xFF3B7DB8, 0xFF002B49)
/**
 * An alpha of 0x33 is 51/255, about 20% opacity of the matching BrandBlue hue.
 */
val BrandBlueGlow: Color get() = pick(0x333B7DB8, 0x33002B49)
val BrandBlueDark: Color get() = pick(0xFF2C5F8F, 0xFF001F35)

/**
 * These aliases read BrandBlue through getters, so they follow the theme too.
 */
val ElectricCyan: Color get() = BrandBlue
val ElectricCyanGlow: Color get() = BrandBlueGlow
val ElectricCyanDark: Color get() = BrandBlueDark

/**
 * Fixed colors: these hold one value in dark, light and high-contrast modes alike.
 */
val GoldJDS: Color = Color(0xFFFFD700)
val CrimsonRed: Color = Color(0xFFFF3B30)
val LaserRed: Color = Color(0xFFFF3B30)
val EmeraldGreen: Color = Color(0xFF34C759)
val VerifyBlue: Color = Color(0xFF1D4ED8)
val VerifyGoldLight: Color = Color(0xFFFACC15)
val VerifyGoldDark: Color = Color(0xFFB8860B)
val VerifyPurple: Color = Color(0xFFA855F7)
val VerifyRed: Color = Color(0xFFEF4444)
val VerifySilver: Color = Color(0xFFC0C0C0)
val VerifySilverWarm: Color = Color(0xFFE5C07B)
val VerifyFlameYellow: Color = Color(0xFFFFD54A)
