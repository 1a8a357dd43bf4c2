/*
 * Sends the trimmed email, the token from the code step and the new password, and finishes the
 * flow on success.
 */
package com.example.waijep.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun submitNewPassword(
    setNewPassword: suspend (String, String, String) -> String?,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    resetToken: MutableState<String>,
    newPassword: MutableState<String>,
    step: MutableState<ResetStep>
) {
    busy.value = true
    error.value = null
    val mail = email.value.trim()
    // Filled by submitCode after a verified code, so this step must run after it.
    val tk = resetToken.value
    val pass = newPassword.value
    val errMsg = setNewPassword(mail, tk, pass)
    busy.value = false
    if (errMsg == null) step.value = ResetStep.DONE else error.value = errMsg
}
