/*
 * Sends one POST, with no body argument, to the view endpoint of story storyId.
 */
package com.example.waijep.data

/** Mark-story-viewed POST. */
internal class MarkStoryViewedAction(
    private val client: ApiClient,
    private val storyId: String,
) {
    suspend operator fun invoke() {
        client.post("/stories/$storyId/view")
    }
}
