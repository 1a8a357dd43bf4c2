package com.example.waijep.data

import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class WaijepRepository(private val api: ApiClient?) {

    private var myUserId: String = ""

    private val _feedStream = MutableStateFlow<List<FeedStreamItem>>(emptyList())

    private val _stories = MutableStateFlow<List<StoryGroup>>(emptyList())

    private val _userProfile = MutableStateFlow(
        UserProfile()
    )
    

    /** Runs a supplementary backend call, swallowing any failure other than cancellation. */
    private suspend fun quietly(block: suspend () -> Unit) {
        try {
            block()
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (expected: Exception) {
        }
    }

    private suspend fun loadFeed() {
        // Without a client, the feed is left unchanged.
        val api = api ?: return
        val json = api.get("/feed")
        val posts = json.mapArray("posts") { it.toFeedPost(myUserId) }
        _feedStream.value = posts.map<FeedPost, FeedStreamItem> { FeedStreamItem.Post(it) }
    }

    private suspend fun loadMyPosts() {
        val api = api ?: return
        val json = api.get("/me/posts")
        val items = json.mapArray("posts") { it.toGridItem() }
        // Only items is replaced; all other profile fields are kept.
        _userProfile.update { it.copy(items = items) }
    }

    suspend fun loadMyLikes(): List<GridMediaItem> {
        val api = api ?: return emptyList()
        return try {
            val json = api.get("/me/likes")
            json.mapArray("posts") { it.toGridItem() }
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (expected: Exception) {
            // On failure the result is an empty list, the same as having no likes.
            emptyList()
        }
    }

    suspend fun loadMyBookmarks(): List<GridMediaItem> {
        val api = api ?: return emptyList()
        return try {
            val json = api.get("/me/bookmarks")
            json.mapArray("posts") { it.toGridItem() }
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (expected: Exception) {
            emptyList()
        }
    }

    private suspend fun loadStories() {
        val api = api ?: return
        val json = api.get("/stories")
        val items = json.mapArray("posts") { it.toStoryItem(myUserId) }
        // Group the stories by author; each author's first story supplies the group header.
        val groups = items.groupBy { it.authorId }
            .map { (authorId, list) ->
                val head = list.first()
                // Within a group, stories keep their response order, so the header fields come
                // from the author's first story in the response.
                StoryGroup(
                    authorId = authorId,
                    authorName = head.authorName,
                    authorHandle = head.authorHandle,
                    authorAvatarUrl = head.authorAvatarUrl,
                    isMine = head.isMine,
                    stories = list,
                )
            }
            .sortedWith(
                compareByDescending<StoryGroup> { it.isMine }
                    .thenByDescending { group -> group.stories.maxOf { it.createdAt } }
            )
        _stories.value = groups
    }

    /** Refreshes the social state in the background; each step fails quietly. */
    fun refreshSocial() {
        if (api == null) return
        launchSafe(false) {
            // Each step has its own quietly, so one failed call does not skip the ones after it.
            // The steps run in sequence.
            quietly { _wips.value = wipsApi.myWips().map { it.toFeedPost(myUserId) } }
            quietly { _likedIds.value = likesApi.myLikedSet(myUserId) }
            quietly { _savedIds.value = savesApi.mySavedSet() }
            quietly { _viewedStoryIds.value = storiesApi.viewedSet(myUserId) }
            quietly { _following.value = socialApi.myFollowing() }
        }
    }

    val wips: StateFlow<List<FeedPost>> = _wips
}
