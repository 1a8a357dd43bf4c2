/*
 * Asks the view model to verify an event check-in code and toasts the outcome: the attendee's name
 * on success, otherwise the returned error, otherwise a fixed fallback message.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.waijep.ui.WaijepViewModel

internal suspend fun showEventCheckin(viewModel: WaijepViewModel, eventId: String, code: String, context: Context) {
    val (user, error) = viewModel.verifyEventCheckin(eventId, code)
    val text = user
        ?.let { "✓ ${it.fullName} registrado en el evento" }
        ?: error
        ?: "No se pudo verificar"
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
