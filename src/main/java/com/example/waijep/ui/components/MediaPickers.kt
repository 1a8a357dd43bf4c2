package com.example.waijep.ui.components

/**
 * Holds four no-argument callbacks only; it launches no picker itself.
 */
class MediaPickers(
    val pickPhotoOrVideo: () -> Unit,
    val pickPhotoOnly: () -> Unit,
    val takePhoto: () -> Unit,
    val recordVideo: () -> Unit
)
