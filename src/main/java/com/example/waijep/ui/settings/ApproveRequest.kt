/*
 * Approves a follow request by sending the user's handle with true to the supplied responder.
 */
package com.example.waijep.ui.settings

import androidx.compose.runtime.MutableState

import com.example.waijep.model.AppUser

internal suspend fun approveFollowRequest(
    respondRequest: suspend (String, Boolean) -> Boolean,
    user: AppUser,
    requests: MutableState<List<AppUser>>,
) {
    val succeeded = respondRequest(user.handle, true)
    // On failure the user stays listed; list minus drops only the first equal entry.
    if (succeeded) requests.value = requests.value - user
}
