package com.example.waijep.data

import java.util.concurrent.CancellationException

/**
 * One optimistic follow/unfollow HTTP action. On success the profile is refreshed;
 * on failure the optimistic mark is reverted and the error is rethrown.
 */
internal class FollowUserAction(
    private val follow: Boolean,
    private val client: ApiClient,
    private val path: String,
    private val repository: WaijepRepository,
    private val handleWithAt: String,
) {
    suspend operator fun invoke() =
        try {
            if (follow) client.post(path) else client.delete(path)
            repository.refreshProfileQuietly()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including one from the profile refresh, restores the opposite
            // mark.
            repository.followUserMark(handleWithAt, !follow)
            throw e
        }
}
