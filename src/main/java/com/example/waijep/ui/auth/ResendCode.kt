/*
 * Re-requests a code for the trimmed email while flagging busy.
 */
package com.example.waijep.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun resendCode(
    requestCode: suspend (String) -> String?,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    error: MutableState<String?>
) {
    busy.value = true
    // A null result clears the previous error, and the step stays put.
    error.value = requestCode(email.value.trim())
    busy.value = false
}
