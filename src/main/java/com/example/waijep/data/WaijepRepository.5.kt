package com.example.waijep.data

import android.content.Context
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.StoryItem
import com.example.waijep.model.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exposes state as read-only flows. When api is null, mutations change only local state.
 */
class WaijepRepository(
    context: Context,
    private val scope: CoroutineScope,
    private val api: ApiClient? = ApiClient.fromContext(context),
) {

    /** ID текущего пользователя. */
    var myUserId: String? = null

    private val _stories = MutableStateFlow<List<StoryGroup>>(emptyList())
    val stories: StateFlow<List<StoryGroup>> = _stories.asStateFlow()

    private val _feedStream = MutableStateFlow<List<FeedStreamItem>>(emptyList())
    val feedStream: StateFlow<List<FeedStreamItem>> = _feedStream.asStateFlow()

    private val _userProfile = MutableStateFlow(WaijepMockData.MainUserProfile)
    val userProfile: StateFlow<UserProfile> = _userProfile.asStateFlow()
    /** Открытый пост или история. */
    class OpenedPost(val item: GridMediaItem?, val story: StoryGroup?)

    private val _highlights = MutableStateFlow<List<Highlight>>(emptyList())
    val highlights: StateFlow<List<Highlight>> = _highlights.asStateFlow()

    /** Свои хайлайты. */
    suspend fun loadHighlights() {
        // Without a client the current highlights stay as they are. Request and cast errors are
        // not caught here and reach the caller.
        val c = api ?: return
        val root = c.get("/me/highlights") as JSONObject
        _highlights.value = root.mapArray("highlights") { it.toHighlight(myUserId) }
    }

    /** Архив историй. При ошибке — пустой список. */
    suspend fun loadVault(): List<StoryItem> {
        val c = api ?: return emptyList()
        return try {
            val root = c.get("/me/stories/vault") as JSONObject
            root.mapArray("posts") { it.toStoryItem(myUserId) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            emptyList()
        }
    }

    /**
     * Создаёт хайлайт из набора историй.
     * @return true при успехе.
     */
    suspend fun createHighlight(title: String, storyIds: List<String>): Boolean {
        val c = api ?: return false
        return try {
            val arr = org.json.JSONArray().apply { storyIds.forEach { put(it) } }
            c.post("/me/highlights", JSONObject().put("title", title).put("story_ids", arr))
            // Reloads so the list reflects what the server stored. If this reload throws, the
            // result is false even though the post succeeded.
            loadHighlights()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            false
        }
    }

    fun deleteHighlight(id: String) {
        // Removed locally before the request. Nothing here restores it if the delete fails.
        _highlights.update { cur -> cur.filterNot { it.id == id } }
        val c = api ?: return
        launchSafe { c.delete("/highlights/$id") }
    }

    /**
     * Загружает пост /posts/{id}: для kind = STORY — группа из одной истории, иначе элемент сетки.
     * null — если нет клиента или при ошибке.
     */
    suspend fun loadPostToOpen(id: String): OpenedPost? {
        val c = api ?: return null
        return try {
            val o = c.get("/posts/$id") as JSONObject
            // A story is wrapped in a one-item group that takes its author fields from the story
            // itself.
            if (o.str("kind") == "STORY") {
                val s = o.toStoryItem(myUserId)
                OpenedPost(item = null, story = StoryGroup(
                    s.authorId, s.authorName, s.authorHandle, s.authorAvatarUrl, s.isMine, listOf(s)))
            } else OpenedPost(item = o.toGridItem(), story = null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            null
        }
    }

    // ——— Мутации постов ———
    // Локально применяем изменение сразу (оптимистично); в реальном режиме пишем в бэкенд и
    // при ошибке откатываем снимком. В mock — только локально.

    /** Удалить пост из ленты и с доски. */
    fun deletePost(postId: String) {
        val prevFeed = _feedStream.value
        val prevBoard = _userProfile.value.boardItems
        _feedStream.update { f ->
            f.filterNot { it is FeedStreamItem.Post && it.post.id == postId }
        }
        _userProfile.update { u -> u.copy(boardItems = u.boardItems.filterNot { it.id == postId }) }
        val c = api ?: return
        launchSafe {
            try {
                c.delete("/posts/$postId")
            } catch (e: Exception) {
                // Restores the snapshots taken before the optimistic removal. The exception is
                // rethrown so the failure still leaves the launched block.
                _feedStream.value = prevFeed
                // Only boardItems is rolled back, so other profile fields changed since then are
                // kept.
                _userProfile.update { u -> u.copy(boardItems = prevBoard) }
                throw e
            }
        }
    }

    /** Удалить одну историю. Группа, оставшаяся без историй, убирается из ленты. */
    fun deleteStory(storyId: String) {
        val prev = _stories.value
        // A group left with no items after the removal is dropped entirely.
        _stories.update { s -> s.map { g ->
            g.copy(items = g.items.filterNot { it.id == storyId })
        }.filter { it.items.isNotEmpty() } }
        val c = api ?: return
        launchSafe {
            try {
                c.delete("/stories/$storyId")
            } catch (e: Exception) {
                _stories.value = prev
                throw e
            }
        }
    }

    fun setStoryLiked(storyId: String, like: Boolean) {
        /** Общая мутация лайка истории в локальном сторе (применяется и к реальному, и к mock-режиму). */
        fun mutate(liked: Boolean) {
            _stories.update { list ->
                list.map { group ->
                    group.copy(items = group.items.map { item ->
                        if (item.id != storyId) item else item.copy(
                            likesCount = (item.likesCount + (if (liked) 1 else -1)).coerceAtLeast(0),
                            isLiked = liked,
                        )
                    })
                }
            }
        }

        mutate(like)
        val c = api ?: return
        launchSafe {
            try {
                if (like) c.post("/stories/$storyId/like", JSONObject())
                else c.delete("/stories/$storyId/like")
            } catch (e: Exception) {
                // On failure the inverse change is applied rather than a snapshot, so edits to
                // other stories made in the meantime are kept.
                mutate(!like)
                throw e
            }
        }
    }

}
