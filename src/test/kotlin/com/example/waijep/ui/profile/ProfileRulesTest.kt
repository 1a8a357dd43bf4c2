/*
 * Checks story ordering and private profile rules directly in WaijepRepository, with no UI,
 * against a TestBackend. repoAs signs a user in and builds the repository over an ApiClient
 * reading the stored session, then tests call repository methods and inspect its flows. Every
 * expected result comes from the backend data each test sets up first: follows, posted stories,
 * views, privacy settings and accepted requests.
 */
package com.example.waijep.ui.profile

import androidx.test.core.app.ApplicationProvider
import com.example.TestBackend
import com.example.TestUser
import com.example.waijep.data.ApiClient
import com.example.waijep.data.AuthPreferenceManager
import com.example.waijep.data.WaijepRepository
import com.example.waijep.model.ViewedProfile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    private val backend = TestBackend()

    @After fun stop() = backend.shutdown()

    private fun repoAs(user: TestUser): WaijepRepository {
        backend.signIn(user)
        return WaijepRepository(ApiClient(AuthPreferenceManager(ApplicationProvider.getApplicationContext())))
            .apply { myUserId = user.id }
    }

    private fun post(user: TestUser, kind: String): String {
        // Sleeps a few milliseconds so consecutive posts get distinct, increasing creation times
        // and newest first ordering is deterministic.
        Thread.sleep(3)
        return backend.call("POST", "/posts", JSONObject().put("kind", kind).put("media_url", "http://127.0.0.1/m.png"), user).getString("id")
    }

    @Test
    fun storiesShowMineThenUnseenNewestFirstThenSeen() {
        val (ana, bea, cris, yo) = listOf("ana", "bea", "cris", "yo").map { backend.register(it) }
        listOf("ana", "bea", "cris").forEach { backend.call("POST", "/users/$it/follow", JSONObject(), yo) }
        // Creation order is yo, ana, bea, then cris, whose story yo then marks as viewed.
        post(yo, "STORY"); post(ana, "STORY"); post(bea, "STORY")
        backend.call("POST", "/stories/${post(cris, "STORY")}/view", JSONObject(), yo)
        val repo = repoAs(yo)
        runBlocking { repo.loadStories() }
        // Expected: yo's own first, then the unseen ones newest first (bea before ana), then the
        // already seen cris last.
        assertEquals(listOf(yo.id, bea.id, ana.id, cris.id), repo.stories.value.map { it.authorId })
    }

    @Test
    fun aPrivateProfileHidesItsPostsUntilTheFollowIsApproved() {
        val ana = backend.register("ana")
        val yo = backend.register("yo")
        backend.call("PUT", "/me/settings", JSONObject().put("is_private", true), ana)
        post(ana, "POST")
        val repo = repoAs(yo)
        // Polls the repository's viewedProfile every 20 ms for up to 5 s, since openUserProfile
        // returns before loading ends, and fails showing the last profile it saw.
        fun await(ok: (ViewedProfile) -> Boolean): ViewedProfile {
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end) {
                repo.viewedProfile.value?.takeIf(ok)?.let { return it }
                Thread.sleep(20)
            }
            throw AssertionError("perfil: ${repo.viewedProfile.value}")
        }
        repo.openUserProfile("@ana")
        // Before any follow, the private profile loads with canView false and no posts.
        assertTrue(await { !it.loading }.let { !it.canView && it.posts.isEmpty() })
        repo.toggleFollowViewed()
        // Following a private account only reaches REQUESTED, and the posts stay hidden.
        assertFalse(await { it.followState == "REQUESTED" }.canView)
        backend.call("POST", "/me/follow-requests/yo/accept", JSONObject(), ana)
        // The profile is opened again after ana accepts, so the reload sees the approved follow
        // and exactly one post.
        repo.openUserProfile("@ana")
        assertEquals(1, await { !it.loading }.also { assertTrue(it.canView) }.posts.size)
    }
}
