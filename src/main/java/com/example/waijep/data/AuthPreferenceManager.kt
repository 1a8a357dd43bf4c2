package com.example.waijep.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * SharedPreferences store for the active session, the saved accounts and the
 * configured backend endpoint.
 */
class AuthPreferenceManager(context: Context) {
    companion object {
        /** Backend used when no usable endpoint has been saved. */
        const val DEFAULT_SERVER = "https://backend.example"

        private const val KEY_USER_ID = "key_user_id"
        private const val KEY_USER_EMAIL = "key_user_email"
        private const val KEY_USER_NAME = "key_user_name"
        private const val KEY_USER_HANDLE = "key_user_handle"
        private const val KEY_USER_TOKEN = "key_user_token"
        private const val KEY_IS_LOGGED_IN = "key_is_logged_in"
        private const val KEY_SERVER_ENDPOINT = "key_server_endpoint"
        private const val KEY_SAVED_ACCOUNTS = "key_saved_accounts"

        /** Trim the address and strip trailing slashes and an accidental /api/v1 suffix so
         *  endpoints compose correctly. */
        fun normalizeEndpoint(raw: String): String {
            var s = raw.trim().trimEnd('/')
            for (suffix in listOf("/api/v1", "")) {
                if (s.endsWith(suffix)) s = s.removeSuffix(suffix)
            }
            return s.trimEnd('/')
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("waijep_auth_prefs", Context.MODE_PRIVATE)

    fun isLoggedIn(): Boolean {
        // A session without a non-blank backend token is never treated as logged in.
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false) && !getSavedToken().isBlank()
    }

    fun saveSession(
        email: String,
        fullName: String,
        handle: String,
        token: String,
        userId: String = getSavedUserId(),
        avatarUrl: String = ""
    ) {
        prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_USER_NAME, fullName)
            .putString(KEY_USER_HANDLE, handle)
            .putString(KEY_USER_TOKEN, token)
            .apply()
        // Mirror the active account into the saved-accounts list so re-logging
        // in as a different user never drops this one. Skipped when the user id
        // is blank; a blank avatar keeps the previously saved one.
        if (userId.isNotBlank()) {
            val prior = getSavedAccounts().firstOrNull { it.userId == userId }?.avatarUrl ?: ""
            upsertSavedAccount(SavedAccount(userId, email, fullName, handle, avatarUrl.ifBlank { prior }, token))
        }
    }

    fun clearSession() {
        // Clears only the active session marker, token and user id. Saved
        // accounts and the configured endpoint survive.
        prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .remove(KEY_USER_TOKEN)
            .remove(KEY_USER_ID)
            .apply()
    }

    // ── Saved accounts (multi-account store) ──────────────────────────

    fun getSavedAccounts(): List<SavedAccount> {
        val raw = prefs.getString(KEY_SAVED_ACCOUNTS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    SavedAccount(
                        userId = it.optString("userId"),
                        email = it.optString("email"),
                        fullName = it.optString("fullName"),
                        handle = it.optString("handle"),
                        avatarUrl = it.optString("avatarUrl"),
                        token = it.optString("token")
                    )
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun saveSavedAccounts(list: List<SavedAccount>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("userId", it.userId).put("email", it.email).put("fullName", it.fullName)
                .put("handle", it.handle).put("avatarUrl", it.avatarUrl).put("token", it.token))
        }
        prefs.edit().putString(KEY_SAVED_ACCOUNTS, arr.toString()).apply()
    }

    fun upsertSavedAccount(account: SavedAccount) {
        val list = getSavedAccounts().filterNot { it.userId == account.userId } + account
        saveSavedAccounts(list)
    }

    fun removeSavedAccount(userId: String) {
        saveSavedAccounts(getSavedAccounts().filterNot { it.userId == userId })
    }

    fun getSavedUserId(): String = prefs.getString(KEY_USER_ID, "") ?: ""
    fun getSavedEmail(): String = prefs.getString(KEY_USER_EMAIL, "") ?: ""
    fun getSavedName(): String = prefs.getString(KEY_USER_NAME, "") ?: ""
    fun getSavedHandle(): String = prefs.getString(KEY_USER_HANDLE, "") ?: ""
    fun getSavedToken(): String = prefs.getString(KEY_USER_TOKEN, "") ?: ""

    fun getPushToken(): String = prefs.getString("key_push_token", "") ?: ""

    fun setPushToken(token: String) {
        prefs.edit().putString("key_push_token", token).apply()
    }

    /** Whether the permission prompt has been shown. */
    fun isPermissionPromptDone(): Boolean =
        prefs.getBoolean("key_permission_prompt_done", false)

    fun setPermissionPromptDone() {
        prefs.edit().putBoolean("key_permission_prompt_done", true).apply()
    }

    /** The backend address the app talks to. Falls back to [DEFAULT_SERVER]
     *  when nothing is saved, the saved value is blank, or it points at
     *  legacy-api.example. */
    fun getServerEndpoint(): String {
        val saved = prefs.getString(KEY_SERVER_ENDPOINT, null)
        if (saved.isNullOrBlank() || saved.contains("legacy-api.example")) {
            return DEFAULT_SERVER
        }
        return normalizeEndpoint(saved)
    }

    fun setServerEndpoint(endpoint: String) {
        prefs.edit().putString(KEY_SERVER_ENDPOINT, endpoint.trim()).apply()
    }
}
