package com.example.waijep.data

/**
 * Simple geo location metadata with coordinates and a human-readable place name.
 */
data class GeoInfo(
    val lat: Double,
    val lng: Double,
    val place: String
)
