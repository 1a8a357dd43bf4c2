package com.example.waijep.data

import com.example.waijep.model.Comment
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repositorio central de la app.
 */
class WaijepRepository {

    // ── Estado observable consumido por la UI ────────────────────────────────
    private val _feedStream: MutableStateFlow<List<FeedStreamItem>>
    private val _postComments: MutableStateFlow<Map<String, List<Comment>>>
    private val _userProfile: MutableStateFlow<UserProfile>

    private val api: ApiClient?
    /** Id del usuario autenticado. */
    private var myUserId: String? = null
    private var localCounter: Long = 0

    private fun setLiked(id: String, like: Boolean) {
        setLikedApply(id, like)
        val a = api ?: return
        launchSafe {
            try {
                val r = if (like) a.post("/posts/$id/like") else a.delete("/posts/$id/like")
                syncCounts(id, r as JSONObject)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                setLikedApply(id, !like)
                throw e
            } // revierte
        }
    }

    // ── Marcador ──────────────────────────────────────────────────────────────
    /** Alterna el "Guardado" de un post. */
    fun toggleBookmark(postId: String) {
        val old = findPost(postId) ?: return
        // The pre-toggle state is captured first so both the request direction and the revert use
        // the value the user saw.
        val marked = old.isBookmarked
        mutateFeedPost(postId) { it.copy(isBookmarked = !marked) }
        val a = api ?: return
        launchSafe {
            try {
                val r = if (!marked) a.post("/posts/$postId/bookmark") else a.delete("/posts/$postId/bookmark")
                syncCounts(postId, r as JSONObject)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                mutateFeedPost(postId) { it.copy(isBookmarked = marked) }
                throw e
            } // revierte
        }
    }

    // ── Comentarios ───────────────────────────────────────────────────────────
    fun loadComments(postId: String) {
        val a = api ?: return
        launchSafe(false) {
            val arr = a.get("/posts/$postId/comments") as JSONArray
            val list = (0 until arr.length()).map { (arr[it] as JSONObject).toComment() }
            _postComments.update { it + (postId to list) }
        }
    }

    /**
     * The same delta goes to the feed, board and viewed copies so they agree, and each count is
     * clamped at zero.
     */
    private fun bumpCommentCount(postId: String, delta: Int) {
        mutateFeedPost(postId) { fp ->
            fp.copy(commentsCount = (fp.commentsCount + delta).coerceAtLeast(0))
        }
        mutateBoardItem(postId) { gi ->
            gi.copy(commentsCount = (gi.commentsCount + delta).coerceAtLeast(0))
        }
        mutateViewedPost(postId) { vp ->
            vp.copy(commentsCount = (vp.commentsCount + delta).coerceAtLeast(0))
        }
    }

    fun addComment(postId: String, text: String, authorName: String, authorAvatarUrl: String) {
        val txt = text.trim()
        if (txt.isEmpty()) return
        // Without a server this returns before any optimistic change, unlike setLiked, which
        // applies the like locally first.
        val a = api ?: return  // sin servidor: sin persistencia no se toca la UI

        // Optimista: se muestra al instante.
        val profile = _userProfile.value
        // The timestamp plus a per-instance counter keeps placeholder ids distinct even when two
        // comments are added within the same millisecond, since this id is later used to swap or
        // remove exactly this placeholder.
        val localId = "local_c_${System.currentTimeMillis()}_${localCounter++}"
        val localComment = Comment(
            id = localId,
            postId = postId,
            authorId = "current_user",
            authorName = authorName.ifBlank { profile.fullName },
            authorHandle = profile.handle,
            authorAvatarUrl = authorAvatarUrl.ifBlank { profile.avatarUrl },
            text = txt,
            timeAgoLabel = "Ahora"
        )
        _postComments.update { existing ->
            val current = existing[postId].orEmpty()
            existing + (postId to (current + localComment))
        }
        bumpCommentCount(postId, +1)

        // Validar y REVERTIR si la persistencia falla, para no mostrar mensajes fantasma.
        launchSafe {
            try {
                val created = a.post("/posts/$postId/comments", JSONObject().put("text", txt)) as JSONObject
                _postComments.update { all ->
                    val lst = all[postId]?.map {
                        // Only the placeholder is replaced by the server copy; if the post's list
                        // is gone, the update leaves the map as is.
                        if (it.id == localId) created.toComment(mine = true) else it
                    } ?: return@update all
                    all + (postId to lst)
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // On failure only the placeholder is dropped and the count decremented, undoing
                // exactly what the optimistic step added.
                _postComments.update { all ->
                    all[postId]?.let { all + (postId to it.filter { c -> c.id != localId }) }
                        ?: all
                }
                bumpCommentCount(postId, -1)
                throw e
            } // revierte
        }
    }

    fun addBoardComment(itemId: String, text: String) {
        addComment(postId = itemId, text = text, authorName = "", authorAvatarUrl = "")
    }

    // ── Crear contenido (solo con servidor) ──────────────────────────────────
    suspend fun createPost(
        kind: String, mediaUrl: String?, thumbUrl: String?, isVideo: Boolean,
        durationSec: Int, caption: String?, geo: GeoInfo?
    ) {
        // Unlike the other actions, this one throws instead of silently returning when there is no
        // server.
        val a = api ?: throw IllegalStateException("Sin servidor")
        val body = JSONObject()
            .put("kind", kind).put("media_url", mediaUrl).put("thumb_url", thumbUrl)
            .put("is_video", isVideo).put("duration_sec", durationSec)
            .put("caption", caption)
        // Location keys are sent only when geo is present.
        if (geo != null) body.put("lat", geo.lat).put("lng", geo.lng).put("place", geo.place)
        val created = a.post("/posts", body) as JSONObject

        if (kind == "POST") {
            // New posts are prepended to the feed and the profile board; any other kind refreshes
            // stories instead.
            _feedStream.update { listOf(FeedStreamItem.Post(created.toFeedPost(myUserId))) + it }
            _userProfile.update { p -> p.copy(boardItems = listOf(created.toGridItem()) + p.boardItems) }
        } else {
            loadStories()
        }
    }

}
