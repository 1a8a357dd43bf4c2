package com.example.waijep.data

/** One account kept in AuthPreferenceManager's saved-accounts list, with the token to switch back to it. */
data class SavedAccount(
    val userId: String,
    val email: String,
    val fullName: String,
    val handle: String,
    val avatarUrl: String,
    val token: String
)
