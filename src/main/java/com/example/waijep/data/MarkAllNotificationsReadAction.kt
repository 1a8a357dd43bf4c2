package com.example.waijep.data

import org.json.JSONObject

/** Marks all of my notifications read with a single {all:true} bulk POST. */
internal class MarkAllNotificationsReadAction(
    private val client: ApiClient,
) {
    suspend operator fun invoke() {
        // One request covers every notification, so no ids are sent.
        client.post("/notifications/read", JSONObject().put("all", true))
    }
}
