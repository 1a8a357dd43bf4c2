package com.example

import androidx.compose.material3.SheetState
import com.example.waijep.ui.WaijepViewModel

private suspend fun hideTicketSheet(sheetState: SheetState, viewModel: WaijepViewModel) {
    // hide() suspends until the sheet is hidden, so the modal closes afterwards.
    sheetState.hide()
    viewModel.closeTicketModal()
}
