/*
 * Posts a notification built from the arguments to the server, then renames the matching local
 * entry. After the post returns, the response id replaces localId in the repository's notification
 * list. Errors from the post are not caught here, so they reach the caller and the local entry
 * keeps localId.
 */
package com.example.waijep.data

import com.example.waijep.model.NotificationScope
import com.example.waijep.model.NotificationTargetType
import kotlinx.coroutines.flow.update
import org.json.JSONObject

suspend fun addNotificationRemote(
    client: ApiClient,
    title: String,
    message: String,
    scope: NotificationScope,
    targetType: NotificationTargetType,
    targetId: String?,
    eventId: String?,
    repository: WaijepRepository,
    localId: String,
) {
    // target_id uses targetId, else eventId, else an empty string; both enums are sent by name.
    val payload = JSONObject()
        .put("title", title)
        .put("message", message)
        .put("scope", scope.name)
        .put("target_type", targetType.name)
        .put("target_id", targetId ?: eventId ?: "")
    val json = client.post("/notifications", payload)
    val serverId = json.str("id")
    // With no server id, the local entry keeps localId; only a returned id replaces it.
    if (serverId.isNotEmpty()) {
        repository._notifications.update { list ->
            list.map { if (it.id == localId) it.copy(id = serverId) else it }
        }
    }
}
