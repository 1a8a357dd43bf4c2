/*
 * Fetches a user's profile by handle, then, only if the profile is viewable, their posts and
 * highlights, and stores the merged result as the repository's viewed profile.
 */
package com.example.waijep.data

import java.util.concurrent.CancellationException

suspend fun openUserProfileRemote(
    client: ApiClient,
    handle: String,
    repository: WaijepRepository,
) {
    try {
        val profile = client.get("/users/$handle").toViewedProfile()
        // Profiles that cannot be viewed skip both list requests and get empty lists.
        val posts = if (profile.canView) {
            client.get("/users/$handle/posts").mapArray("posts") { it.toGridItem() }
        } else {
            emptyList()
        }
        val highlights = if (profile.canView) {
            client.get("/users/$handle/highlights").mapArray("highlights") { it.toHighlight(repository.myUserId) }
        } else {
            emptyList()
        }
        repository._viewedProfile.value = profile.copy(
            posts = posts,
            highlights = highlights,
        )
    } catch (error: CancellationException) {
        // Cancellation propagates without clearing the viewed profile
        throw error
    } catch (error: Exception) {
        // Any other failure clears the viewed profile, then rethrows to the caller.
        repository._viewedProfile.value = null
        throw error
    }
}
