/*
 * Holds reusable composable content for the notifications dialog: a close icon, plus two row
 * contents that pair an icon with a label for marking all notifications read and for clearing
 * them. Because these are top-level vals, each lambda is a single instance shared by every caller.
 */
package com.example.waijep.ui.notifications

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.SlateGreyLight

/**
 * The content description lets screen readers announce the close action. The icons in the two row
 * contents below have none, since their text labels already describe them.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cerrar",
        tint = SlateGreyLight
    )
}

/**
 * The RowScope receiver means this must be passed as content to a row-based composable such as a
 * button. The 4 dp spacer separates the 16 dp icon from its label.
 */
internal val doneAllLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.DoneAll, contentDescription = null, modifier = Modifier.size(16.dp), tint = ElectricCyan)
    Spacer(Modifier.width(4.dp))
    Text("Marcar todas leídas", color = ElectricCyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Uses the muted grey and normal weight instead of the cyan accent and semibold, so clearing looks
 * secondary to marking all read.
 */
internal val clearLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp), tint = SlateGreyLight)
    Spacer(Modifier.width(4.dp))
    Text("Limpiar", color = SlateGreyLight, fontSize = 12.sp)
}
