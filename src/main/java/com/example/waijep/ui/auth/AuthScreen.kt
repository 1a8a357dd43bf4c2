/*
 * Renders a scrolling form that switches between login and registration and keeps every field
 * value in local Compose state. The submit button hands the trimmed values to onSubmit along with
 * a callback. While that callback is pending, the button shows a spinner and is disabled, and the
 * message it returns, if any, becomes the error text. Editing any credential field clears that
 * error. A separate server field edits a local copy of the endpoint and passes it to
 * onServerChange only when Guardar is pressed.
 */
package com.example.waijep.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.*

/**
 * Pantalla de inicio de sesión y de registro.
 *
 * Iniciar sesión pide correo y contraseña; registrarse pide además nombre y usuario. El envío
 * llega al backend por [onSubmit], cuyo último argumento devuelve null si salió bien o el mensaje
 * de error para mostrar. Abajo se puede cambiar el endpoint del servidor ([onServerChange]).
 */
@Composable
fun AuthScreen(
    serverEndpoint: String?,
    onSubmit: (isRegister: Boolean, name: String, handle: String, email: String, password: String, onResult: (String?) -> Unit) -> Unit,
    onServerChange: (String) -> Unit,
    onForgotPassword: () -> Unit
) {
    // Switching modes keeps whatever was typed, so in login mode any name and handle typed earlier
    // are still passed to onSubmit.
    var isRegister by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Set to true before onSubmit and cleared only inside its callback; if the callback never
    // runs, the button stays disabled with its spinner.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on serverEndpoint: when the saved endpoint changes, the field resets to it and unsaved
    // edits are lost; a null endpoint shows an empty field.
    var endpoint by remember(serverEndpoint) { mutableStateOf(serverEndpoint.orEmpty()) }

    // One color set shared by every text field on the screen, including the server field.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = PureWhite,
        unfocusedTextColor = PureWhite,
        focusedContainerColor = OnyxCard,
        unfocusedContainerColor = OnyxCard,
        cursorColor = ElectricCyan,
        focusedBorderColor = ElectricCyan,
        unfocusedBorderColor = OnyxCardBorder
    )

    // verticalScroll keeps the form reachable when the keyboard or the two extra registration
    // fields make it taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OnyxBlack)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp)
            .padding(top = 64.dp, bottom = 40.dp)
            .testTag("auth_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.waijep_logo_mark),
            contentDescription = "Waijep",
            modifier = Modifier.size(72.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            if (isRegister) "Crea tu cuenta" else "Inicia sesión",
            color = PureWhite,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(24.dp))

        // Name and handle fields are composed only in registration mode; their values outlive
        // switching back to login.
        if (isRegister) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; error = null },
                modifier = Modifier.fillMaxWidth().testTag("auth_name_field"),
                label = { Text("Nombre completo", fontSize = 13.sp) },
                placeholder = AuthScreenSingletons.namePlaceholder,
                leadingIcon = AuthScreenSingletons.nameIcon,
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = fieldColors
            )
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = handle,
                onValueChange = { handle = it; error = null },
                modifier = Modifier.fillMaxWidth().testTag("auth_handle_field"),
                label = { Text("Usuario", fontSize = 13.sp) },
                placeholder = AuthScreenSingletons.handlePlaceholder,
                leadingIcon = AuthScreenSingletons.handleIcon,
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = fieldColors
            )
            Spacer(modifier = Modifier.height(10.dp))
        }

        OutlinedTextField(
            value = email,
            onValueChange = { email = it; error = null },
            modifier = Modifier.fillMaxWidth().testTag("auth_email_field"),
            label = { Text("Correo", fontSize = 13.sp) },
            placeholder = AuthScreenSingletons.emailPlaceholder,
            leadingIcon = AuthScreenSingletons.emailIcon,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = fieldColors
        )
        Spacer(modifier = Modifier.height(10.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; error = null },
            modifier = Modifier.fillMaxWidth().testTag("auth_password_field"),
            label = { Text("Contraseña", fontSize = 13.sp) },
            placeholder = AuthScreenSingletons.passwordPlaceholder,
            leadingIcon = AuthScreenSingletons.passwordIcon,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(10.dp),
            colors = fieldColors
        )

        // The forgot-password link is offered only in login mode.
        if (!isRegister) {
            TextButton(
                onClick = onForgotPassword,
                modifier = Modifier.align(Alignment.End).testTag("auth_forgot_password_btn")
            ) { Text("¿Olvidaste tu contraseña?", fontSize = 12.sp, color = SlateGreyLight) }
        }

        if (error != null) {
            Spacer(modifier = Modifier.height(10.dp))
            // error is a delegated var, so Kotlin cannot smart-cast it; the check just above is
            // what makes the non-null assertion hold here.
            Text(error!!, color = androidx.compose.ui.graphics.Color(0xFFFF6B6B), fontSize = 12.sp, modifier = Modifier.testTag("auth_error"))
        }

        Spacer(modifier = Modifier.height(20.dp))
        // The password uses isNotEmpty and is sent untrimmed, unlike the other fields, so a
        // password of two spaces still enables the button as long as the email has text;
        // registration also needs non-blank name and handle.
        val canSubmit = email.isNotBlank() && password.isNotEmpty() &&
            (!isRegister || (name.isNotBlank() && handle.isNotBlank()))
        Button(
            onClick = {
                busy = true; error = null
                // Null means the session started, and WaijepApp leaves this screen; any text is
                // shown under the fields.
                onSubmit(isRegister, name.trim(), handle.trim(), email.trim(), password) { msg ->
                    busy = false
                    // A null message clears the error; any text is shown under the password field.
                    error = msg
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("auth_submit_btn"),
            enabled = !busy && canSubmit,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = OnAccent)
        ) {
            // The spinner replaces the label while the request is pending, so the button keeps the
            // same size.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = OnAccent, strokeWidth = 2.dp)
            } else {
                Text(if (isRegister) "Crear cuenta" else "Entrar", fontWeight = FontWeight.Bold)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Clears the error but not the fields or busy; canSubmit is recomputed for the new mode,
        // so moving to registration with an empty name disables the button.
        TextButton(
            onClick = { isRegister = !isRegister; error = null },
            modifier = Modifier.testTag("auth_toggle_mode_btn")
        ) {
            Text(
                if (isRegister) "¿Ya tienes cuenta? Inicia sesión" else "¿No tienes cuenta? Regístrate",
                fontSize = 13.sp,
                color = ElectricCyan
            )
        }

        // Endpoint del servidor: se guarda en las preferencias y vale para las próximas llamadas.
        Spacer(modifier = Modifier.height(28.dp))
        // Aligned to the start, overriding the column's centered alignment.
        Text("Servidor", color = SlateGrey, fontSize = 12.sp, modifier = Modifier.align(Alignment.Start))
        Spacer(modifier = Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Changes only the local copy; nothing is passed on until Guardar is pressed.
            OutlinedTextField(
                value = endpoint,
                onValueChange = { endpoint = it },
                modifier = Modifier.weight(1f).testTag("auth_server_field"),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = fieldColors
            )
            Spacer(modifier = Modifier.width(8.dp))
            TextButton(
                onClick = { onServerChange(endpoint.trim()) },
                enabled = endpoint.isNotBlank(),
                modifier = Modifier.testTag("auth_server_save_btn")
            ) { Text("Guardar", color = ElectricCyan) }
        }
    }
}
