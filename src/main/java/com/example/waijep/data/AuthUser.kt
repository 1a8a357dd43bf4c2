package com.example.waijep.data

/**
 * Authenticated user's profile fields and backend token.
 */
data class AuthUser(
    val email: String,
    val fullName: String,
    val handle: String,
    val token: String
)
