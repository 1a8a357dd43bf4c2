/*
 * Groups ready-made icon lambdas by where they are shown, the navigation bars and the QR ticket
 * sheet, so callers can pass them as slot content. Each lambda is a val that is built once when
 * its nested object initializes, so the same instance is handed out on every use. Labels are
 * Spanish screen-reader descriptions, and tints come from the theme colours.
 */
package com.example.waijep.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGreyLight

/**
 * ComposableSingletons holds shared composable icon lambdas.
 */
object ComposableSingletons {

    object NavigationBars {
        /**
         * Keeps the Icon default size, while qrScannerIcon fixes itself at 22.dp.
         */
        val searchIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Buscar personas",
                tint = PureWhite
            )
        }

        val qrScannerIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.QrCodeScanner,
                contentDescription = "Escanear QR Ticket",
                tint = PureWhite,
                modifier = Modifier.size(22.dp)
            )
        }
    }

    object QrTicketSheet {
        /**
         * Grey tint at the default size, while refreshIcon is cyan and set to 20.dp.
         */
        val closeIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Cerrar",
                tint = SlateGreyLight
            )
        }

        val refreshIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Refrescar Token",
                tint = ElectricCyan,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
