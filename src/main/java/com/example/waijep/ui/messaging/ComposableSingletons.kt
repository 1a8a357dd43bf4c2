package com.example.waijep.ui.messaging

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.onAccent
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.ui.components.JdsWatermark

// Shared, capture-free composable lambdas used by the messaging screens.
object ComposableSingletons {
    object MessagingScreensKt {
        /**
         * The key names this lambda's group and must stay unique among these singletons. With
         * tracked = false, no recomposition scope is recorded, which fits only because the body
         * captures nothing from a caller.
         */
        internal val `lambda$2081624339` = composableLambdaInstance(
            key = 2081624339,
            tracked = false,
        ) @Composable {
            // The contentDescription strings are what accessibility services announce, so they
            // stay in the same language as the visible texts.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Buscar",
                modifier = Modifier.size(18.dp),
                tint = slateGrey,
            )
        } as @Composable () -> Unit
        /**
         * A negative key is spelled with an underscore in the name, so key -2074557550 gives
         * `lambda$_2074557550`. Keep the name and key in step when either changes.
         */
        internal val `lambda$_2074557550` = composableLambdaInstance(
            key = -2074557550,
            tracked = false,
        ) @Composable {
            Text(
                text = "Buscar en conversaciones...",
                fontSize = 13.sp,
                color = slateGrey,
            )
        } as @Composable () -> Unit
        /**
         * The LazyItemScope receiver lets this serve directly as lazy-list item content; the scope
         * itself is never used. The "messaging_empty_hint" tag is how this hint is found by tag,
         * so any lookup must change with it.
         */
        internal val `lambda$620178470` = composableLambdaInstance(
            key = 620178470,
            tracked = false,
        ) @Composable { _: LazyItemScope ->
            Text(
                text = "Aún no tienes conversaciones. Usa el botón de arriba para empezar una.",
                color = slateGrey,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp)
                    .testTag("messaging_empty_hint"),
            )
        }
        /**
         * This is the same watermark as at 82, but padded on top; both keep the full bottom
         * padding (82 passes extraPaddingBottom = true, the default).
         */
        internal val `lambda$1368815562` = composableLambdaInstance(
            key = 1368815562,
            tracked = false,
        ) @Composable { _: LazyItemScope ->
            JdsWatermark(modifier = Modifier.padding(top = 16.dp))
        }
        internal val `lambda$166496141` = composableLambdaInstance(
            key = 166496141,
            tracked = false,
        ) @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Volver",
                tint = pureWhite,
            )
        } as @Composable () -> Unit
        internal val `lambda$1479001184` = composableLambdaInstance(
            key = 1479001184,
            tracked = false,
        ) @Composable { _: LazyItemScope ->
            JdsWatermark(extraPaddingBottom = true)
        }
        internal val `lambda$378846775` = composableLambdaInstance(
            key = 378846775,
            tracked = false,
        ) @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Cancelar respuesta",
                tint = slateGrey,
            )
        } as @Composable () -> Unit
        internal val `lambda$489009604` = composableLambdaInstance(
            key = 489009604,
            tracked = false,
        ) @Composable {
            Text(
                text = "Escribe un mensaje...",
                fontSize = 13.sp,
                color = slateGrey,
            )
        } as @Composable () -> Unit
        internal val `lambda$1411072195` = composableLambdaInstance(
            key = 1411072195,
            tracked = false,
        ) @Composable {
            Text(
                text = "😊",
                fontSize = 22.sp,
            )
        } as @Composable () -> Unit
        internal val `lambda$_1300097350` = composableLambdaInstance(
            key = -1300097350,
            tracked = false,
        ) @Composable {
            // The mic icon is 22.dp and the send icon at 132 is 20.dp. Both use onAccent, so they
            // read against the same accent-coloured button.
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = "Grabar nota de voz",
                tint = onAccent,
                modifier = Modifier.size(22.dp),
            )
        } as @Composable () -> Unit
        internal val `lambda$_1393504628` = composableLambdaInstance(
            key = -1393504628,
            tracked = false,
        ) @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Enviar",
                tint = onAccent,
                modifier = Modifier.size(20.dp),
            )
        } as @Composable () -> Unit
        internal val `lambda$_223598572` = composableLambdaInstance(
            key = -223598572,
            tracked = false,
        ) @Composable {
            Text(text = "Responder")
        } as @Composable () -> Unit
        internal val `lambda$1888133615` = composableLambdaInstance(
            key = 1888133615,
            tracked = false,
        ) @Composable {
            Text(text = "Borrar para todos")
        } as @Composable () -> Unit
    }
}
