/*
 * Deletes an event through a callback that returns an error message or null, clears the busy and
 * confirm flags, then dismisses on success or stores the message.
 */
package com.example.waijep.ui.events

import androidx.compose.runtime.MutableState

internal suspend fun deleteEventAndDismiss(
    onDeleteEvent: suspend (String) -> String?,
    eventId: String,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    val err = onDeleteEvent(eventId)
    busy.value = false
    confirmDelete.value = false
    if (err == null) onDismiss() else error.value = err
}
