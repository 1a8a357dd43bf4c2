/*
 * Runs a four-step password reset in Compose: ask for the email, check a six-digit code, choose a
 * new password, then show success. All state lives in remembered variables inside
 * ForgotPasswordScreen, and the value of step picks which branch the scrolling Column renders.
 * Each action button launches a coroutine that calls one of the injected suspend lambdas and moves
 * step forward only when that call succeeds. The trimmed email goes to all three lambdas, and the
 * token returned by confirmCode is kept and later sent with the new password. For requestCode and
 * setNewPassword a null result means success; any non-null string is shown as the error.
 */
package com.example.waijep.ui.auth

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.*
import kotlinx.coroutines.launch

/**
 * Pantalla para recuperar la contraseña.
 *
 * El flujo tiene cuatro pasos:
 *
 * 1. Pedimos el correo y se solicita el código.
 * 2. Pedimos el código de 6 dígitos y se verifica.
 * 3. Pedimos la contraseña nueva. Solo cuando el código ya se validó.
 * 4. Confirmación de éxito con un botón para volver.
 *
 * Las llamadas que hablan con el backend llegan como lambdas
 * (requestCode, confirmCode y setNewPassword).
 */
@Composable
fun ForgotPasswordScreen(
    initialEmail: String = "",
    onDone: () -> Unit,
    requestCode: suspend (String) -> String?,
    confirmCode: suspend (String, String) -> Pair<String?, String?>,
    setNewPassword: suspend (String, String, String) -> String?
) {
    // The scope is tied to this composable, so coroutines launched from the buttons are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Changing step recomposes the Column with another branch. The other remembered fields persist
    // across steps, so the email typed in EMAIL is still there in CODE and after going back.
    var step by remember { mutableStateOf(ResetStep.EMAIL) }

    // remember has no key, so initialEmail only seeds the field on first composition; a different
    // initialEmail passed later is ignored while this screen stays composed.
    var email by remember { mutableStateOf(initialEmail) }
    var code by remember { mutableStateOf("") }
    // Stays empty until confirmCode returns a non-blank token, which is then the credential passed
    // to setNewPassword. It is cleared again when the save step sends the user back to the start.
    var resetToken by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // A single flag shared by every step. While a lambda call is in flight it disables the action
    // buttons and swaps their labels for a spinner, which blocks double submits.
    var busy by remember { mutableStateOf(false) }
    // A single message slot shared by all steps. It is cleared on every field edit and at the
    // start of every request, so only the latest failure is shown.
    var error by remember { mutableStateOf<String?>(null) }

    // A single colour set reused by all four text fields so they look the same on the dark
    // background.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = PureWhite,
        unfocusedTextColor = PureWhite,
        focusedContainerColor = OnyxCard,
        unfocusedContainerColor = OnyxCard,
        cursorColor = ElectricCyan,
        focusedBorderColor = ElectricCyan,
        unfocusedBorderColor = OnyxCardBorder
    )

    // The Box lets the back arrow sit over the top-left corner while the Column fills the screen
    // underneath. The 90 dp top padding on the Column keeps the content clear of the arrow.
    Box(
        modifier = Modifier.fillMaxSize().background(OnyxBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // Botón de volver.
        IconButton(
            onClick = onDone,
            modifier = Modifier.padding(8.dp).testTag("forgot_password_back_btn")
        ) {
            // The back arrow calls onDone from any step, including mid-request, so the whole flow
            // is abandoned without calling any lambda.
            Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = PureWhite)
        }

        // verticalScroll is applied before padding, so the padding sits inside the scrolled
        // content and the lower fields can still be reached when the keyboard takes up space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp)
                .padding(top = 90.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            when (step) {
                ResetStep.EMAIL -> {
                    Text("Recuperar contraseña", color = PureWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Escribe el correo de tu cuenta y te mandamos un código de 6 dígitos para verificar que eres tú.",
                        color = SlateGreyLight,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(24.dp))

                    // Editing the email also clears error, so a server message about the old
                    // address does not linger.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it; error = null },
                        modifier = Modifier.fillMaxWidth().testTag("forgot_password_email_field"),
                        label = { Text("Correo", fontSize = 13.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = fieldColors
                    )

                    Spacer(modifier = Modifier.height(10.dp))
                    // Aviso para revisar la carpeta de spam.
                    Text(
                        "Si el código no aparece en tu bandeja principal, revisa la carpeta de spam o correo no deseado.",
                        color = SlateGrey,
                        fontSize = 11.5.sp
                    )

                    // The non-null assertion below depends on this check, since both read the same
                    // state value during one composition.
                    if (error != null) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(error!!, color = androidx.compose.ui.graphics.Color(0xFFFF6B6B), fontSize = 12.sp)
                    }

                    Spacer(modifier = Modifier.height(20.dp))
                    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
                    Button(
                        onClick = {
                            scope.launch {
                                // busy is set before the suspend call so the button turns into a
                                // spinner and cannot be pressed again until the result arrives.
                                busy = true; error = null
                                // The same trimmed value that passed validation is what reaches
                                // requestCode.
                                val msg = requestCode(email.trim())
                                busy = false
                                // Only a null result advances to CODE. A message keeps the user on
                                // this step with the text shown under the field.
                                if (msg == null) {
                                    step = ResetStep.CODE
                                } else {
                                    error = msg
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("forgot_password_send_code_btn"),
                        enabled = !busy && emailValid,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = OnAccent)
                    ) {
                        // This same spinner-or-label switch is used by each action button, driven
                        // by the shared busy flag.
                        if (busy) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = OnAccent, strokeWidth = 2.dp)
                        } else {
                            Text("Enviar código", fontWeight = FontWeight.Bold)
                        }
                    }
                }

                ResetStep.CODE -> {
                    Text("Verifica tu correo", color = PureWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The email is shown here as typed, untrimmed, although the trimmed form is
                    // what was sent.
                    Text(
                        "Te mandamos un código de 6 dígitos a $email.",
                        color = SlateGreyLight,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "Si no lo ves en tu bandeja principal, revisa la carpeta de spam o correo no deseado.",
                        color = SlateGrey,
                        fontSize = 11.5.sp
                    )
                    Spacer(modifier = Modifier.height(24.dp))

                    OutlinedTextField(
                        value = code,
                        onValueChange = { input ->
                            if (input.length <= 6 && input.all { it.isDigit() }) {
                                code = input; error = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth().testTag("forgot_password_code_field"),
                        label = { Text("Código de 6 dígitos", fontSize = 13.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = fieldColors
                    )

                    if (error != null) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(error!!, color = androidx.compose.ui.graphics.Color(0xFFFF6B6B), fontSize = 12.sp)
                    }

                    Spacer(modifier = Modifier.height(20.dp))
                    // This button is enabled only when no call is running and exactly six digits
                    // are present.
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true; error = null
                                // confirmCode returns a pair of token and message. Both are
                                // destructured here, and the message only matters when the token
                                // is missing.
                                val (tok, msg) = confirmCode(email.trim(), code)
                                busy = false
                                // Success depends only on the token. With (null, null) the user
                                // sees "Código incorrecto."; with ("", "x") the user sees "x". A
                                // non-blank token advances even if a message also came back.
                                if (tok.isNullOrBlank()) {
                                    error = msg ?: "Código incorrecto."
                                } else {
                                    resetToken = tok
                                    step = ResetStep.NEW_PASSWORD
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("forgot_password_verify_code_btn"),
                        enabled = !busy && code.length == 6,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = OnAccent)
                    ) {
                        if (busy) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = OnAccent, strokeWidth = 2.dp)
                        } else {
                            Text("Verificar", fontWeight = FontWeight.Bold)
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Returns to EMAIL and clears the code and the error, but keeps the email
                        // so it can be corrected and a new code requested.
                        TextButton(
                            onClick = { step = ResetStep.EMAIL; code = ""; error = null }
                        ) { Text("Cambiar correo", fontSize = 12.sp, color = SlateGrey) }
                        // Resending reuses requestCode and stays on CODE. The result goes straight
                        // into error, so success clears any message and failure shows it. The
                        // typed code is kept.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    busy = true; error = null
                                    val msg = requestCode(email.trim())
                                    busy = false
                                    error = msg
                                }
                            },
                            enabled = !busy
                        ) { Text("Reenviar código", fontSize = 12.sp, color = SlateGrey) }
                    }
                }

                ResetStep.NEW_PASSWORD -> {
                    Text("Elige tu nueva contraseña", color = PureWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Ya verificamos que eres tú. No puede ser igual a tu contraseña anterior.",
                        color = SlateGreyLight,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(24.dp))

                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it; error = null },
                        modifier = Modifier.fillMaxWidth().testTag("forgot_password_new_password_field"),
                        label = { Text("Contraseña nueva", fontSize = 13.sp) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        shape = RoundedCornerShape(10.dp),
                        colors = fieldColors
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it; error = null },
                        modifier = Modifier.fillMaxWidth().testTag("forgot_password_confirm_password_field"),
                        label = { Text("Repite la contraseña", fontSize = 13.sp) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        shape = RoundedCornerShape(10.dp),
                        colors = fieldColors
                    )

                    // The mismatch hint appears only once the second field has text, so it does
                    // not show while the user is still typing the first one.
                    if (confirmPassword.isNotEmpty() && confirmPassword != newPassword) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Las contraseñas no coinciden.", color = androidx.compose.ui.graphics.Color(0xFFFF6B6B), fontSize = 11.5.sp)
                    }
                    if (error != null) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(error!!, color = androidx.compose.ui.graphics.Color(0xFFFF6B6B), fontSize = 12.sp)
                    }

                    Spacer(modifier = Modifier.height(20.dp))
                    // Counts characters in the raw text. "abcdefg" (7) keeps the button disabled,
                    // and "abcdefgh" typed in both fields enables it. The rule about not reusing
                    // the previous password is left to setNewPassword.
                    val canSave = newPassword.length >= 8 && newPassword == confirmPassword
                    Button(
                        onClick = {
                            scope.launch {
                                busy = true; error = null
                                // Sends the trimmed email, the token from the CODE step and the
                                // password exactly as typed, without trimming.
                                val msg = setNewPassword(email.trim(), resetToken, newPassword)
                                busy = false
                                if (msg == null) {
                                    step = ResetStep.DONE
                                } else {
                                    error = msg
                                    // Plain case-insensitive substring match on the returned text.
                                    // A message such as "El código caducó, vuelve a pedirlo"
                                    // restarts the flow, and the error stays set so the EMAIL step
                                    // shows it. Any other message keeps the user here with the
                                    // token for another try.
                                    if (msg.contains("vuelve a", ignoreCase = true)) {
                                        // El mensaje pide empezar de nuevo: se vuelve al primer paso.
                                        step = ResetStep.EMAIL
                                        resetToken = ""
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("forgot_password_save_btn"),
                        enabled = !busy && canSave,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = OnAccent)
                    ) {
                        if (busy) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = OnAccent, strokeWidth = 2.dp)
                        } else {
                            Text("Guardar contraseña", fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // DONE is terminal. It has no request and no busy state, and it can only be left
                // through onDone.
                ResetStep.DONE -> {
                    Spacer(modifier = Modifier.height(60.dp))
                    // No content description, since the title text just below carries the meaning
                    // for accessibility.
                    Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(56.dp), tint = EmeraldGreen)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Contraseña actualizada", color = PureWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Ya puedes iniciar sesión con tu contraseña nueva.",
                        color = SlateGreyLight,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // Uses the same onDone callback as the back arrow, so the caller handles both
                    // exits the same way.
                    Button(
                        onClick = onDone,
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("forgot_password_done_btn"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = OnAccent)
                    ) {
                        Text("Volver al inicio de sesión", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
