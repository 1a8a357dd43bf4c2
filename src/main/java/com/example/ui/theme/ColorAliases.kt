package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Lower-case spellings that the screens import; each reads its getter in Color.kt, so it follows the theme too.
 */
val onyxBlack: Color get() = OnyxBlack
val onyxSurface: Color get() = OnyxSurface
val onyxCard: Color get() = OnyxCard
val onyxCardBorder: Color get() = OnyxCardBorder
val slateGrey: Color get() = SlateGrey
val slateGreyLight: Color get() = SlateGreyLight
val pureWhite: Color get() = PureWhite
val onAccent: Color get() = OnAccent
val electricCyan: Color get() = ElectricCyan
val goldJDS: Color get() = GoldJDS
val crimsonRed: Color get() = CrimsonRed
