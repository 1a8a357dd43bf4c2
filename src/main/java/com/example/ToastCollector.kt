package com.example

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Recolector de mensajes del ViewModel: muestra cada mensaje recibido en un Toast largo.
 */
private class ToastCollector(private val context: Context) : FlowCollector<String> {
    /**
     * Each emitted string is shown as its own LENGTH_LONG Toast.
     */
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
