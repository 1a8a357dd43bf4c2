/*
 * Sends a follow as POST or an unfollow as DELETE to path, and restores the opposite follow state
 * if the request fails.
 */
package com.example.waijep.data

import java.util.concurrent.CancellationException

internal suspend fun WaijepRepository.setFollowingRemote(
    follow: Boolean,
    client: ApiClient,
    path: String,
    handleWithAt: String
) {
    try {
        if (follow) client.post(path) else client.delete(path)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Roll back the optimistic follow state
        markFollowing(handleWithAt, !follow)
        throw e
    }
    // Reached only after the request succeeds, since failures rethrow above.
    refreshProfileQuietly()
}
