/*
 * Posts a sent SMS to the server and replaces the matching local entry in the repository's list
 * with the server's saved copy.
 */
package com.example.waijep.data

import com.example.waijep.model.SmsMessage
import kotlinx.coroutines.flow.update
import org.json.JSONObject

suspend fun recordSentSmsRemote(
    phone: String,
    displayName: String,
    text: String,
    client: ApiClient,
    repository: WaijepRepository,
    localId: String,
) {
    // Only phone, name and text are sent; localId stays on the client.
    val json = JSONObject()
        .put("phone", phone)
        .put("name", displayName)
        .put("text", text)
    val saved = client.post("/sms", json).toSmsMessage()
    // Swap the locally queued message for the server's copy
    repository._sentSmsList.update { current ->
        current.map { if (it.id == localId) saved else it }
    }
}
