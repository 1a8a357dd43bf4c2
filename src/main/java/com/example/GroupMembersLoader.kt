/*
 * Replaces the members state with the view model's members when the conversation is a group, or
 * with an empty list otherwise, suspending while they load.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.waijep.model.AppUser
import com.example.waijep.model.ConversationItem
import com.example.waijep.ui.WaijepViewModel

private suspend fun loadGroupMembers(
    contact: ConversationItem,
    viewModel: WaijepViewModel,
    groupMembers: MutableState<List<AppUser>>,
) {
    groupMembers.value =
        if (contact.isGroup) viewModel.loadGroupMembers(contact.id) else emptyList()
}
