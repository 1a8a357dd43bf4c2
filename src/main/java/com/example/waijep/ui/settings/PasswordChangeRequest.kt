/*
 * Sends the current and new password to the supplied callback, showing busy meanwhile, then
 * records the error or success.
 */
package com.example.waijep.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun submitPasswordChange(
    changePassword: suspend (String, String) -> String?,
    busy: MutableState<Boolean>,
    current: MutableState<String>,
    newPassword: MutableState<String>,
    error: MutableState<String?>,
    success: MutableState<Boolean>,
    confirm: MutableState<String>,
) {
    busy.value = true
    val res = changePassword(current.value, newPassword.value)
    // Busy is cleared before the outcome is written, whatever the result.
    busy.value = false
    error.value = res
    // A null result means the change went through; clear the form.
    if (res == null) {
        // This call only ever sets success to true and never resets it.
        success.value = true
        current.value = ""
        newPassword.value = ""
        // Confirm is cleared too, although it was never passed to the callback.
        confirm.value = ""
    }
}
