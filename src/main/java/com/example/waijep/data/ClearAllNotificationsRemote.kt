/*
 * Asks the server to delete all notifications, and lets any error reach the caller.
 */
package com.example.waijep.data

suspend fun clearAllNotificationsRemote(client: ApiClient) {
    client.delete("/notifications")
}
