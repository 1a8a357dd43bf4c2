/*
 * Draws a full-screen dark splash with a centered logo mark, a "Powered by JDS" caption and a thin
 * shine bar pinned near the bottom. A single infinite transition drives two floats: a glow value
 * that breathes the cyan halo behind the logo, and a sweep value that moves a gradient beam across
 * the bar. The reduced-motion setting is read once from SettingsPreferenceManager and only
 * replaces the glow value, pinning it to a fixed midpoint.
 */
package com.example.waijep.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.ElectricCyan
import com.example.waijep.data.SettingsPreferenceManager

private val OnyxBlack = Color(0xFF121212)

private val SlateGreyLight = Color(0xFFAEB0B6)

private val PureWhite = Color(0xFFFFFFFF)

/**
 * The app's branded splash screen: the logo mark on a pulsing ring glow and a
 * sweeping shine bar at the bottom. The glow holds still when reduced motion is on.
 */
@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps this from being read again on recomposition, so changing the setting while
    // the splash is showing has no effect until the composable is recreated.
    val reduceMotion = remember { SettingsPreferenceManager(context).getReducedMotion() }
    // Both animations share this transition, so they start together when the splash enters
    // composition.
    val infiniteTransition = rememberInfiniteTransition(label = "splash")

    val glowValue by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "splash_glow"
    )
    // 0.5 is the middle of the 0 to 1 glow range, so a still halo sits halfway between its
    // smallest and largest pulse.
    val glow = if (reduceMotion) 0.5f else glowValue

    // The range runs past 0 and 1 so the beam starts and ends fully off the bar. With Restart it
    // jumps back to -0.4 after each 1300 ms pass.
    val sweepValue by infiniteTransition.animateFloat(
        initialValue = -0.4f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "splash_sweep"
    )
    val sweep = sweepValue

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(OnyxBlack),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The branded symbol mark, centered and floating on a soft ring glow.
            Box(contentAlignment = Alignment.Center) {
                Canvas(modifier = Modifier.size(180.dp)) {
                    // On the 180 dp canvas, half the smaller side is 90 dp, and the factor runs
                    // from 0.62 to 0.74. The radius therefore pulses between 55.8 dp and 66.6 dp,
                    // or holds at 61.2 dp when glow is 0.5.
                    val glowRadius = size.minDimension / 2f * (0.62f + glow * 0.12f)
                    // The center alpha is (0.6 + glow × 0.4) × 0.3, which ranges from 0.18 to
                    // 0.30, fading out to transparent at the circle's edge.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                ElectricCyan.copy(alpha = (0.6f + glow * 0.4f) * 0.3f),
                                Color.Transparent
                            )
                        ),
                        radius = glowRadius
                    )
                }

                // The mark is declared after the Canvas in the centering Box, so it draws on top
                // of the halo. At 92 dp it stays inside the smallest halo radius.
                Image(
                    painter = painterResource(id = R.drawable.waijep_logo_mark),
                    contentDescription = "Waijep",
                    modifier = Modifier.size(92.dp),
                    contentScale = ContentScale.Fit
                )
            }

            // The 64 dp top padding separates the caption from the 180 dp glow area above it.
            Column(
                modifier = Modifier.padding(top = 64.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Powered by",
                    color = SlateGreyLight,
                    fontSize = 12.sp,
                    letterSpacing = 1.sp,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "JDS",
                    color = PureWhite,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Sweeping shine bar pinned to the bottom.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 64.dp, end = 64.dp, bottom = 48.dp)
                .fillMaxWidth()
                .height(3.dp)
                .clip(RoundedCornerShape(50))
        ) {
            // This faint white track stays visible while the beam is off the bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = 0.08f))
            )
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The beam is 32% of the bar's width.
                val beamWidth = size.width * 0.32f
                val travel = size.width + beamWidth
                // With a 100 px bar, the beam is 32 px and travel is 132 px. At sweep -0.4, startX
                // is -84.8; at 1.4, it is 152.8. The beam shows only while sweep is between about
                // 0.24 and 1.0, roughly 550 ms of each 1300 ms pass, which leaves an empty gap
                // between sweeps.
                val startX = travel * sweep - beamWidth
                // With no size given, drawRect fills the whole canvas. The gradient clamps to
                // transparent outside startX to endX, so only the beam band is visible.
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            ElectricCyan,
                            Color.Transparent
                        ),
                        startX = startX,
                        endX = startX + beamWidth
                    ),
                    topLeft = Offset.Zero
                )
            }
        }
    }
}
