/*
 * Checks, under Robolectric, how AuthPreferenceManager keeps a live session, a saved-accounts list
 * and a server endpoint in the app's preferences. The tests expect saveSession to keep one account
 * entry per user id and clearSession to drop only the live session. A stored endpoint is expected
 * to lose a trailing slash or an /api/v1 suffix, and some inputs give DEFAULT_SERVER instead.
 */
package com.example.waijep.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthPreferenceManagerTest {
    private val prefs = AuthPreferenceManager(ApplicationProvider.getApplicationContext())

    @Test
    fun sessionIsSavedMirroredAndClearedKeepingAccountsAndEndpoint() {
        prefs.setServerEndpoint("http://127.0.0.1:9000/api/v1")
        prefs.saveSession("ana@example.com", "Ana", "ana", "tok-1", userId = "7", avatarUrl = "http://a/1.png")
        assertTrue(prefs.isLoggedIn())
        // The saved account copies every field of the session, including the avatar URL and the
        // token.
        assertEquals(listOf(SavedAccount("7", "ana@example.com", "Ana", "ana", "http://a/1.png", "tok-1")), prefs.getSavedAccounts())

        // The same user id "7" is saved again, so the list stays at one entry, and the avatar from
        // the first save survives even though this call passes none.
        prefs.saveSession("ana@example.com", "Ana B", "ana", "tok-2", userId = "7")
        assertEquals("http://a/1.png", prefs.getSavedAccounts().single().avatarUrl)

        prefs.clearSession()
        assertFalse(prefs.isLoggedIn())
        assertEquals("", prefs.getSavedToken())
        // After logout the saved account still holds the latest token, tok-2, and the endpoint set
        // earlier is also kept.
        assertEquals("tok-2", prefs.getSavedAccounts().single().token)
        assertEquals("http://127.0.0.1:9000", prefs.getServerEndpoint())
    }

    @Test
    fun aSessionWithoutATokenIsNotLoggedIn() {
        prefs.saveSession("b@example.com", "B", "b", "", userId = "8")
        // Saving with an empty token still stores the session, but isLoggedIn reports false.
        assertFalse(prefs.isLoggedIn())
    }

    @Test
    fun endpointDropsATrailingSlashOrApiPathAndFallsBackToTheDefault() {
        prefs.setServerEndpoint("http://127.0.0.1:9000/api/v1/")
        assertEquals("http://127.0.0.1:9000", prefs.getServerEndpoint())
        prefs.setServerEndpoint("http://127.0.0.1:9000/")
        assertEquals("http://127.0.0.1:9000", prefs.getServerEndpoint())
        prefs.setServerEndpoint("")
        assertEquals(AuthPreferenceManager.DEFAULT_SERVER, prefs.getServerEndpoint())
        // A non-empty host can also come back as the default, so the getter does not simply echo
        // any stored value.
        prefs.setServerEndpoint("https://legacy-api.example")
        assertEquals(AuthPreferenceManager.DEFAULT_SERVER, prefs.getServerEndpoint())
    }
}
