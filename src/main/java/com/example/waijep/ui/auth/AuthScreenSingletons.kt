/*
 * Holds composable lambdas for text-field placeholder and leading-icon slots, each created once
 * when the object is first accessed and then reused by every caller. Placeholders share slateGrey
 * at 13.sp, and icons share an 18.dp size with an electricCyan tint, so a style change means
 * editing each lambda separately.
 */
package com.example.waijep.ui.auth

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.slateGrey

// Placeholder texts and leading icons shared by the auth form fields.
internal object AuthScreenSingletons {
    /**
     * The sample address is display text only, and nothing in this object checks what the user
     * types.
     */
    val emailPlaceholder: @Composable () -> Unit = {
        Text("tu_correo@empresa.example", color = slateGrey, fontSize = 13.sp)
    }

    val namePlaceholder: @Composable () -> Unit = {
        Text("Ej: Ana Torres", color = slateGrey, fontSize = 13.sp)
    }

    /**
     * Because contentDescription is null, accessibility services announce nothing for this icon.
     */
    val emailIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AlternateEmail,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = electricCyan
        )
    }

    /**
     * The eight-character minimum appears only as hint text, and no length check happens in this
     * object.
     */
    val passwordPlaceholder: @Composable () -> Unit = {
        Text("M\u00ednimo 8 caracteres", color = slateGrey, fontSize = 13.sp)
    }

    val passwordIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = electricCyan
        )
    }

    val handlePlaceholder: @Composable () -> Unit = {
        Text("Ej: ana_t", color = slateGrey, fontSize = 13.sp)
    }

    /**
     * The lambda takes no parameters, so callers cannot change its size, tint or modifier per use.
     */
    val nameIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = electricCyan
        )
    }

    /**
     * Identical to emailIcon but a separate instance, so editing one leaves the other
     * unchanged.
     */
    val handleIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AlternateEmail,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = electricCyan
        )
    }
}
