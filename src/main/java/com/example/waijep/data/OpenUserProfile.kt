package com.example.waijep.data

import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun openUserProfile(
    client: ApiClient,
    handle: String,
    repository: WaijepRepository,
) {
    try {
        // Each request throws on failure, so nothing is published unless every fetch succeeds.
        val profileJson = client.get("/users/$handle") as JSONObject
        val profile = profileJson.toViewedProfile()
        // Posts and highlights are fetched only for a viewable profile.
        val posts = if (profile.canView) {
            val itemsJson = client.get("/users/$handle/posts") as JSONObject
            itemsJson.mapArray("posts") { it.toGridItem() }
        } else {
            emptyList()
        }
        val highlights = if (profile.canView) {
            val itemsJson = client.get("/users/$handle/highlights") as JSONObject
            itemsJson.mapArray("highlights") { it.toHighlight(repository.myUserId) }
        } else {
            emptyList()
        }
        repository._viewedProfile.value = profile.copy(
            posts = posts,
            highlights = highlights,
        )
    } catch (error: CancellationException) {
        // Cancellation propagates without clearing the viewed profile
        throw error
    } catch (error: Exception) {
        // Other failures clear the viewed profile, then rethrow.
        repository._viewedProfile.value = null
        throw error
    }
}
