/*
 * Sends a visibility change through the supplied settings callback, marking the form busy while it
 * runs.
 */
package com.example.waijep.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun submitPrivacyUpdate(
    updateSettings: suspend (Boolean, Boolean?) -> String?,
    visible: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    // Only the first setting is given; the second argument is always null.
    val result = updateSettings(visible, null)
    error.value = result
    busy.value = false
}
