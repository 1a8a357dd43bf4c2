/*
 * Sends a single POST, with no body argument, that marks conversation convId as read.
 */
package com.example.waijep.data

/** Mark-conversation-read POST. */
internal class MarkConversationReadAction(
    private val client: ApiClient,
    private val convId: String,
) {
    suspend operator fun invoke() {
        client.post("/conversations/$convId/read")
    }
}
