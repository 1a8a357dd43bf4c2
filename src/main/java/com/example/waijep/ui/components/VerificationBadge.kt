/*
 * Decides which verification tier a name shows and draws it as a round check badge.
 * effectiveVerificationTier picks the tier from the stored value and the verified flag.
 * VerificationBadge maps each tier to a pair of gradient colours and draws nothing for NONE.
 */
package com.example.waijep.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.example.ui.theme.VerifyBlue
import com.example.ui.theme.VerifyFlameYellow
import com.example.ui.theme.VerifyGoldDark
import com.example.ui.theme.VerifyGoldLight
import com.example.ui.theme.VerifyPurple
import com.example.ui.theme.VerifyRed
import com.example.ui.theme.VerifySilver
import com.example.ui.theme.VerifySilverWarm
import com.example.waijep.model.VerificationTier

/**
 * The tier a name shows: a stored tier wins; a verified account without one gets BLUE.
 */
fun effectiveVerificationTier(isVerified: Boolean, tier: VerificationTier): VerificationTier =
    if (tier != VerificationTier.NONE) tier else if (isVerified) VerificationTier.BLUE else VerificationTier.NONE

/**
 * Round check badge coloured by tier; NONE draws nothing.
 */
@Composable
fun VerificationBadge(tier: VerificationTier, size: Dp, modifier: Modifier = Modifier) {
    // The when covers every tier, and NONE returns from the composable before anything is emitted,
    // so it takes no space. BLUE repeats one colour, so its gradient draws solid.
    val colors = when (tier) {
        VerificationTier.NONE -> return
        VerificationTier.BLUE -> listOf(VerifyBlue, VerifyBlue)
        VerificationTier.GOLD -> listOf(VerifyGoldLight, VerifyGoldDark)
        VerificationTier.PURPLE_RED -> listOf(VerifyPurple, VerifyRed)
        VerificationTier.SILVER -> listOf(VerifySilver, VerifySilverWarm)
    }
    // The test tag carries the tier name, for example verification_badge_GOLD.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(colors))
            .testTag("verification_badge_${tier.name}"),
        contentAlignment = Alignment.Center
    ) {
        // The check is 70% of the badge, so a 20 dp badge gets a 14 dp icon. PURPLE_RED gets a
        // yellow check and every other tier a white one.
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "Cuenta verificada",
            tint = if (tier == VerificationTier.PURPLE_RED) VerifyFlameYellow else Color.White,
            modifier = Modifier.size(size * 0.7f)
        )
    }
}
