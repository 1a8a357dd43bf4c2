/*
 * Forwards the repository's result for adding these handles to the conversation to onDone.
 */
package com.example.waijep.ui

internal suspend fun WaijepViewModel.addMembersAndReport(conversationId: String, handles: List<String>, onDone: (Boolean) -> Unit) {
    onDone(repository.addGroupMembers(conversationId, handles))
}
