package com.example.waijep.model

// --- SPOTLIGHT MODEL ---

data class SpotlightEvent(
    val id: String,
    val title: String,
    val category: String,
    val dateDisplay: String,
    val location: String,
    val bannerUrl: String,
    val attendeesCount: Int,
    val price: String,
    val tags: List<String> = listOf("B2B Summit", "Networking", "VIP")
)
