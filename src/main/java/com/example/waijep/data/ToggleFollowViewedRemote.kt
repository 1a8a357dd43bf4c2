/*
 * Toggles following of the viewed profile on the server and rebuilds cached state from the
 * response. Posts and highlights are fetched only when newly viewable; then _viewedProfile,
 * matching direct conversations and the own profile are updated in that order.
 */
package com.example.waijep.data

import com.example.waijep.model.ViewedProfile
import kotlinx.coroutines.flow.update

internal suspend fun WaijepRepository.toggleFollowViewedRemote(current: ViewedProfile, client: ApiClient, handle: String) {
    // Every state except "NONE" is sent as an unfollow DELETE.
    val updated = if (current.followState == "NONE") {
        client.post("/users/$handle/follow").toViewedProfile(previousPosts = current.posts).copy(highlights = current.highlights)
    } else {
        client.delete("/users/$handle/follow").toViewedProfile(previousPosts = current.posts).copy(highlights = current.highlights)
    }
    val posts = if (updated.canView && current.posts.isEmpty()) {
        client.get("/users/$handle/posts").mapArray("posts") { it.toGridItem() }
    } else {
        updated.posts
    }
    val highlights = if (updated.canView && current.highlights.isEmpty()) {
        client.get("/users/$handle/highlights").mapArray("highlights") { it.toHighlight(myUserId) }
    } else {
        // Cached highlights are dropped once the updated profile can't be viewed.
        if (updated.canView) current.highlights else emptyList()
    }
    _viewedProfile.value = updated.copy(posts = posts, highlights = highlights)
    _directs.update { directs ->
        directs.map { conversation ->
            if (conversation.handle == current.handle) {
                // Only FOLLOWING counts; any other non-NONE state sets isFollowing false.
                conversation.copy(isFollowing = updated.followState == "FOLLOWING")
            } else {
                conversation
            }
        }
    }
    refreshProfileQuietly()
}
