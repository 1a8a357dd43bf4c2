package com.example.waijep.model

// =============================================================================
// USUARIOS
// =============================================================================
data class AppUser(
    val id: String,
    val fullName: String,
    val handle: String,
    val avatarUrl: String,
    val role: String = "Miembro B2B",
    val isAdmin: Boolean = false,
    val isVerified: Boolean = true,
    // Bio personal
    val bio: String = ""
)
