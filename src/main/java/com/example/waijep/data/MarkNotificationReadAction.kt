/*
 * Marks one notification read by POSTing its id, parsed to Long, as a one-element ids array; a
 * non-numeric id throws before sending.
 */
package com.example.waijep.data

import org.json.JSONArray
import org.json.JSONObject

/** Mark-one-notification-read POST. */
internal class MarkNotificationReadAction(
    private val client: ApiClient,
    private val id: String,
) {
    suspend operator fun invoke() {
        client.post("/notifications/read", JSONObject().put("ids", JSONArray().put(id.toLong())))
    }
}
