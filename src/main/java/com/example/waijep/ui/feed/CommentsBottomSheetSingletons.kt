/*
 * Holds two composable lambdas as properties of one object, so every caller gets the same lambda
 * instances on each recomposition.
 */
package com.example.waijep.ui.feed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.example.ui.theme.slateGrey
import com.example.ui.theme.slateGreyLight

internal object CommentsBottomSheetSingletons {
    /**
     * Draws the close glyph in the light slate tint, labelled for accessibility.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = slateGreyLight)
    }

    /**
     * Shows grey 13sp hint text.
     */
    val placeholderLambda: @Composable () -> Unit = {
        Text("Añadir un comentario profesional...", color = slateGrey, fontSize = 13.sp)
    }
}
