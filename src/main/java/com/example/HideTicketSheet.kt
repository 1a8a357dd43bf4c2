/*
 * Animates the sheet closed, and closes the ticket in the view model only after that suspending
 * hide returns.
 */
package com.example

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import com.example.waijep.ui.WaijepViewModel

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun hideTicketSheet(sheetState: SheetState, viewModel: WaijepViewModel) {
    sheetState.hide()
    viewModel.closeTicketModal()
}
