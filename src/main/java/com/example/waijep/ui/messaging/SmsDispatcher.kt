package com.example.waijep.ui.messaging

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxSurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.model.SmsMessage

/** Chat por número de teléfono: envía un SMS y muestra los enviados, el más reciente arriba. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmsDispatcherSheet(
    phoneNumber: String,
    onPhoneNumberChange: (String) -> Unit,
    sentSms: List<SmsMessage>,
    onSend: (phone: String, name: String, text: String) -> Unit,
    onDismiss: () -> Unit
) {
    var name by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    val canSend = phoneNumber.isNotBlank() && text.isNotBlank()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = onyxSurface, modifier = Modifier.testTag("sms_sheet")) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text("SMS de teléfono a teléfono", color = pureWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = phoneNumber, onValueChange = onPhoneNumberChange, singleLine = true,
                shape = RoundedCornerShape(10.dp), placeholder = { Text("Número de teléfono") },
                modifier = Modifier.fillMaxWidth().testTag("sms_phone_input"),
                colors = fieldColors
            )
            OutlinedTextField(
                value = name, onValueChange = { name = it }, singleLine = true,
                shape = RoundedCornerShape(10.dp), placeholder = { Text("Nombre (opcional)") },
                modifier = Modifier.fillMaxWidth().testTag("sms_name_input"),
                colors = fieldColors
            )
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                shape = RoundedCornerShape(10.dp), placeholder = { Text("Mensaje") },
                modifier = Modifier.fillMaxWidth().testTag("sms_text_input"),
                colors = fieldColors
            )
            Spacer(Modifier.height(8.dp))
            // The text is cleared after sending; number and name stay for the next message.
            Button(
                onClick = { onSend(phoneNumber.trim(), name.trim(), text.trim()); text = "" },
                enabled = canSend,
                colors = ButtonDefaults.buttonColors(containerColor = electricCyan, contentColor = onAccent),
                modifier = Modifier.fillMaxWidth().testTag("sms_send_button")
            ) { Text("Enviar SMS", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))
            Text("Enviados", color = slateGrey, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).testTag("sms_sent_list")) {
                items(sentSms, key = { it.id }) { sms ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("sms_row_${sms.id}")) {
                        Text("${sms.recipientName} · ${sms.recipientPhone}", color = pureWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(sms.text, color = pureWhite, fontSize = 13.sp)
                        Text("${sms.timestamp} · ${sms.status}", color = slateGrey, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
