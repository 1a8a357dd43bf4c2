package com.example.waijep.data

import com.example.waijep.model.ChatMessage
import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.UserProfile
import com.example.waijep.model.ViewedProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class WaijepRepository(private val api: ApiClient? = null) {

    private val _feedStream = MutableStateFlow<List<FeedStreamItem>>(emptyList())

    private val _wips = MutableStateFlow<List<FeedPost>>(emptyList())

    private val _userProfile = MutableStateFlow(
        UserProfile(
            id = "", displayName = "Yo", handle = "@yo",
            avatarUrl = "", bio = "", boardItems = emptyList(),
        )
    )

    /** The profile currently being viewed, if any. */
    private val _viewedProfile = MutableStateFlow<ViewedProfile?>(null)

    /** Our user ID as known to the backend. */
    private var myUserId: String? = null

    private var localCounter = 0L

    // ─────────────────────────────────────────────────────────── posts ──────

    suspend fun loadWips() {
        // Without an API client, loading is a no-op and the current list stays.
        val client = api ?: return
        val r = client.get("/wips")
        _wips.value = mapArray(r, "posts") { toFeedPost(it, myUserId) }
    }

    fun refreshWips() {
        if (api == null) return
        launchSafe(false) { quietly { loadWips() } }
    }

    /** Follow/unfollow [handleWithAt] and reflect it on the loaded posts. */
    fun followUser(handleWithAt: String, follow: Boolean) {
        val client = api ?: return

        fun mark(v: Boolean) {
            // Posts match on the exact handle, including its "@".
            _wips.update { list -> list.map { if (it.authorHandle == handleWithAt) it.copy(isFollowedSeed = v) else it } }
            _feedStream.update { list ->
                list.map {
                    if (it is FeedStreamItem.Post && it.post.authorHandle == handleWithAt)
                        FeedStreamItem.Post(it.post.copy(isFollowedSeed = v)) else it
                }
            }
        }

        // The follow state is marked before the request, so the posts update at once; a failed
        // request reverts it below.
        mark(follow)
        // The leading "@" is stripped, e.g. "@foo" becomes "/users/foo/follow".
        val path = "/users/${handleWithAt.removePrefix("@")}/follow"
        launchSafe {
            try {
                if (follow) client.post(path) else client.delete(path)
            } catch (e: Exception) {
                // roll back the optimistic mark
                mark(!follow)
                // The error is rethrown after the rollback, so the failure still leaves the
                // launched block.
                throw e
            }
        }
    }

    // ─────────────────────────────────────────────────────────── chats ──────

    /** Send a shared post into [conversationId], shown optimistically first. */
    fun sendSharedPost(conversationId: String, postId: String) {
        // The counter keeps ids distinct when two posts are shared within the same millisecond.
        val local = ChatMessage(
            "local_sp_${System.currentTimeMillis()}_${localCounter++}", "Yo",
            "📎 Publicación compartida", formatClock(System.currentTimeMillis()), true,
            myUserId, "SENDING",
        )
        dispatchSpecial(conversationId, local, "📎 Publicación compartida") {
            JSONObject().put("shared_post_id", postId)
        }
    }

    private fun mutateFeedPost(id: String, transform: (FeedPost) -> FeedPost) {
        _wips.update { list -> list.map { if (it.id == id) transform(it) else it } }
        _feedStream.update { list ->
            list.map {
                if (it is FeedStreamItem.Post && it.post.id == id) FeedStreamItem.Post(transform(it.post)) else it
            }
        }
    }

    private fun mutateBoardItem(id: String, transform: (GridMediaItem) -> GridMediaItem) {
        _userProfile.update { p ->
            p.copy(boardItems = p.boardItems.map { if (it.id == id) transform(it) else it })
        }
    }

    private fun mutateViewedPost(id: String, transform: (GridMediaItem) -> GridMediaItem) {
        _viewedProfile.update { p ->
            p?.copy(posts = p.posts.map { if (it.id == id) transform(it) else it })
        }
    }

    /**
     * When both lists hold the id, the feed stream copy wins over the wips copy.
     */
    private fun findPost(id: String): FeedPost? =
        (_feedStream.value.filterIsInstance<FeedStreamItem.Post>().firstOrNull { it.post.id == id }?.post)
            ?: _wips.value.firstOrNull { it.id == id }

    /** Fold a post endpoint's `{likes_count, comments_count, is_liked, is_bookmarked}`
     *  into every local surface holding [id]. */
    private fun syncCounts(id: String, j: JSONObject) {
        // optInt and optBoolean give 0 and false for missing keys, so an absent field resets that
        // count or flag locally.
        val likes = j.optInt("likes_count")
        val comments = j.optInt("comments_count")
        val liked = j.optBoolean("is_liked")
        val bookmarked = j.optBoolean("is_bookmarked")
        mutateFeedPost(id) {
            it.copy(
                likesCount = likes, commentsCount = comments,
                isLiked = liked, isBookmarked = bookmarked,
            )
        }
        // Board and viewed-profile items take only the likes, comments and liked state, not the
        // bookmark flag.
        mutateBoardItem(id) {
            it.copy(likesCount = likes, commentsCount = comments, isLiked = liked)
        }
        mutateViewedPost(id) {
            it.copy(likesCount = likes, commentsCount = comments, isLiked = liked)
        }
    }

    /** Flip the like on [postId]. */
    fun toggleLike(postId: String) {
        // Lookup order is feed stream and wips first, then own board, then the viewed profile. An
        // id found in none of them makes this a no-op.
        val state = findPost(postId)?.isLiked
            ?: _userProfile.value.boardItems.firstOrNull { it.id == postId }?.isLiked
            ?: _viewedProfile.value?.posts?.firstOrNull { it.id == postId }?.isLiked
            ?: return
        setLiked(postId, !state)
    }

    fun toggleBoardItemLike(itemId: String) = toggleLike(itemId)

    private fun applyLike(id: String, v: Boolean) {
        val delta = if (v) 1 else -1
        mutateFeedPost(id) {
            // The count is clamped at zero, so unliking a post that shows 0 likes leaves 0 rather
            // than -1.
            it.copy(isLiked = v, likesCount = (it.likesCount + delta).coerceAtLeast(0))
        }
        mutateBoardItem(id) {
            it.copy(isLiked = v, likesCount = (it.likesCount + delta).coerceAtLeast(0))
        }
        mutateViewedPost(id) {
            it.copy(isLiked = v, likesCount = (it.likesCount + delta).coerceAtLeast(0))
        }
    }

}
