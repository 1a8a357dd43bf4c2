/*
 * Fixed set of verification tiers, with parsing from API strings.
 */
package com.example.waijep.model

enum class VerificationTier {
    NONE,
    BLUE,
    GOLD,
    PURPLE_RED,
    SILVER;

    companion object {
        /**
         * Only exact uppercase names match; null or any other string yields NONE.
         */
        fun fromApi(value: String?): VerificationTier = when (value) {
            "BLUE" -> BLUE
            "GOLD" -> GOLD
            "PURPLE_RED" -> PURPLE_RED
            "SILVER" -> SILVER
            else -> NONE
        }
    }
}
