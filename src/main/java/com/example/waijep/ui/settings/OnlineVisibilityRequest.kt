/*
 * Sets online visibility through the supplied callback, marking the switch busy for the call's
 * duration.
 */
package com.example.waijep.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun submitOnlineVisibility(
    setOnlineVisibility: suspend (Boolean) -> String?,
    visible: Boolean,
    onlineBusy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    onlineBusy.value = true
    val result = setOnlineVisibility(visible)
    // A null result clears any earlier error; a string becomes the shown message.
    error.value = result
    onlineBusy.value = false
}
