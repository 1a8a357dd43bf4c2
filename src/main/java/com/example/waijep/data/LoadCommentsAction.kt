package com.example.waijep.data

import kotlinx.coroutines.flow.update

/**
 * Loads a post's comments over GET and replaces the post's entry in the shared
 * comments map.
 */
internal class LoadCommentsAction(
    private val client: ApiClient,
    private val postId: String,
    private val repository: WaijepRepository,
) {
    suspend operator fun invoke() {
        val obj = client.get("/posts/$postId/comments")
        val comments = obj.mapArray("comments") { it.toComment(repository.myUserId) }
        // Replaces this post's entry whole, even with an empty list; other posts' entries stay.
        repository._postComments.update { it + (postId to comments) }
    }
}
