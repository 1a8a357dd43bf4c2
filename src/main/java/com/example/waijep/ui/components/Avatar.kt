/*
 * Draws a round avatar of the given size as a clipped, card-coloured box. When the url is not
 * blank, it shows the image that Coil's AsyncImage loads from that url, cropped to fill the
 * circle. Otherwise it shows the first letter of the name.
 */
package com.example.waijep.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.OnyxCard

@Composable
fun Avatar(
    url: String,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before size and clip. Clipping comes before background so
    // the fill stays inside the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(OnyxCard),
        contentAlignment = Alignment.Center
    ) {
        // isNotBlank sends a url made only of whitespace to the initial branch too.
        if (url.isNotBlank()) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop
            )
        } else {
            // First letter of the name, or "?" when the name is blank
            val initial = name.trim().take(1).uppercase().ifEmpty { "?" }
            // The font size is 40% of the avatar's dp value taken as sp, so a 48.dp avatar gets a
            // 19.2.sp letter.
            Text(
                text = initial,
                color = ElectricCyan,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
