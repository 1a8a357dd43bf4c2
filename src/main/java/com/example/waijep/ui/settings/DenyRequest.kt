/*
 * Denies a follow request by sending the user's handle with false to the supplied responder.
 */
package com.example.waijep.ui.settings

import androidx.compose.runtime.MutableState

import com.example.waijep.model.AppUser

internal suspend fun denyFollowRequest(
    respondRequest: suspend (String, Boolean) -> Boolean,
    user: AppUser,
    requests: MutableState<List<AppUser>>,
) {
    val succeeded = respondRequest(user.handle, false)
    // Only a true reply removes the user; a false reply leaves the list unchanged.
    if (succeeded) requests.value = requests.value - user
}
