/*
 * Likes a story with POST or unlikes it with DELETE on its like endpoint. On failure, the liked
 * state is reverted and the error is rethrown.
 */
package com.example.waijep.data

import java.util.concurrent.CancellationException

internal suspend fun WaijepRepository.setStoryLikedRemote(
    like: Boolean,
    client: ApiClient,
    storyId: String
) {
    try {
        if (like) client.post("/posts/$storyId/like") else client.delete("/posts/$storyId/like")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Roll back the optimistic like state
        mutateStoryLiked(storyId, !like)
        throw e
    }
}
