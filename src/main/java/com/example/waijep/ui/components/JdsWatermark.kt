/*
 * Draws a centered two-line footer: a gold, semi-bold "Powered by JDS" label above a smaller,
 * faded tagline. The only option, extraPaddingBottom, picks 36.dp or 16.dp of space below the
 * footer; the 28.dp space above it never changes.
 */
package com.example.waijep.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.GoldJDS
import com.example.ui.theme.SlateGrey

@Composable
fun JdsWatermark(
    modifier: Modifier = Modifier,
    extraPaddingBottom: Boolean = true
) {
    // The caller's modifier comes first in the chain, so width, padding and the tag below are
    // added after whatever the caller set.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 28.dp, bottom = if (extraPaddingBottom) 36.dp else 16.dp)
            .testTag("jds_watermark_container"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Powered by JDS",
                modifier = Modifier.testTag("jds_watermark_text"),
                color = GoldJDS,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
                textAlign = TextAlign.Center
            )
        }
        
        Text(
            text = "WAIJEP ENTERPRISE PROTOCOL • SECURE GO VAULT",
            modifier = Modifier.padding(top = 4.dp),
            color = SlateGrey.copy(alpha = 0.6f),
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 1.0.sp,
            textAlign = TextAlign.Center
        )
    }
}
