/*
 * Holds ready-made composable lambdas for the conversation list and chat screens: icons,
 * placeholder and hint texts, watermarks and menu labels, all with fixed Spanish text. Each is a
 * val rather than a composable function, so every caller gets the same lambda instance on each
 * recomposition. The lambdas capture nothing and share no state, so they can be used in any order.
 * Grey (slateGrey) marks secondary elements, onAccent is used on the accent button and pureWhite
 * on the back arrow.
 */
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
    object ChatScreens {
        /**
         * contentDescription is what accessibility services announce, and the explicit 18.dp makes
         * this icon smaller than Material's default 24.dp icon size.
         */
        internal val searchIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Buscar",
                modifier = Modifier.size(18.dp),
                tint = slateGrey,
            )
        }
        /**
         * Same 13.sp size and slateGrey colour as messagePlaceholder, so both input hints look
         * alike.
         */
        internal val searchPlaceholder: @Composable () -> Unit = {
            Text(
                text = "Buscar en conversaciones...",
                fontSize = 13.sp,
                color = slateGrey,
            )
        }
        /**
         * The LazyItemScope receiver means this can only run as the content of a lazy list item.
         * The testTag "messaging_empty_hint" gives UI tests a stable handle to find the hint.
         */
        internal val emptyConversationsHint: @Composable LazyItemScope.() -> Unit = {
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
         * This is the same watermark as [chatWatermark], but padded on top; both keep the full
         * bottom padding ([chatWatermark] passes extraPaddingBottom = true, the default).
         */
        internal val conversationListWatermark: @Composable LazyItemScope.() -> Unit = {
            JdsWatermark(modifier = Modifier.padding(top = 16.dp))
        }
        /**
         * AutoMirrored flips the arrow in right-to-left layouts, and the pureWhite tint is the
         * only white tint in the group.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Volver",
                tint = pureWhite,
            )
        }
        /**
         * Calls JdsWatermark with extraPaddingBottom = true and passes no modifier.
         */
        internal val chatWatermark: @Composable LazyItemScope.() -> Unit = {
            JdsWatermark(extraPaddingBottom = true)
        }
        /**
         * Only the accessibility label distinguishes this close icon from any other close action.
         */
        internal val cancelReplyIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Cancelar respuesta",
                tint = slateGrey,
            )
        }
        internal val messagePlaceholder: @Composable () -> Unit = {
            Text(
                text = "Escribe un mensaje...",
                fontSize = 13.sp,
                color = slateGrey,
            )
        }
        /**
         * The emoji is drawn as Text rather than an Icon, so its size comes from fontSize.
         */
        internal val stickerButtonEmoji: @Composable () -> Unit = {
            Text(
                text = "😊",
                fontSize = 22.sp,
            )
        }
        internal val voiceNoteIcon: @Composable () -> Unit = {
            // The mic icon is 22.dp and the send icon ([sendIcon]) is 20.dp. Both use onAccent, so
            // they read against the same accent-coloured button.
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = "Grabar nota de voz",
                tint = onAccent,
                modifier = Modifier.size(22.dp),
            )
        }
        /**
         * AutoMirrored makes the send arrow point the other way in right-to-left layouts.
         */
        internal val sendIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Enviar",
                tint = onAccent,
                modifier = Modifier.size(20.dp),
            )
        }
        /**
         * Neither menu label sets a size or colour, so they take the text style and content colour
         * of the surrounding menu item.
         */
        internal val replyMenuText: @Composable () -> Unit = {
            Text(text = "Responder")
        }
        internal val deleteForEveryoneMenuText: @Composable () -> Unit = {
            Text(text = "Borrar para todos")
        }
    }
}
