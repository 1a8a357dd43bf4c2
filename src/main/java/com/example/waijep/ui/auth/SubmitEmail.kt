/*
 * Requests a reset code for the trimmed email and moves to the code step if that succeeds.
 */
package com.example.waijep.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun submitEmail(
    requestCode: suspend (String) -> String?,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    step: MutableState<ResetStep>
) {
    busy.value = true
    error.value = null
    val mail = email.value.trim()
    val errMsg = requestCode(mail)
    busy.value = false
    // A null message means success.
    if (errMsg == null) step.value = ResetStep.CODE else error.value = errMsg
}
