/*
 * Verifies the code for the trimmed email, then stores the returned token and moves to the
 * new-password step on success.
 */
package com.example.waijep.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun submitCode(
    confirmCode: suspend (String, String) -> Pair<String?, String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    code: MutableState<String>,
    resetToken: MutableState<String>,
    step: MutableState<ResetStep>
) {
    busy.value = true
    error.value = null
    val mail = email.value.trim()
    val code6 = code.value
    val (tk, errMsg) = confirmCode(mail, code6)
    busy.value = false
    when {
        // Needs no error and a non-blank token; otherwise the returned message, or the default
        // one, is shown.
        errMsg == null && !tk.isNullOrBlank() -> {
            resetToken.value = tk
            step.value = ResetStep.NEW_PASSWORD
        }
        else -> error.value = errMsg ?: "Código incorrecto"
    }
}
