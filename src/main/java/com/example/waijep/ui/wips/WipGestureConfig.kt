package com.example.waijep.ui.wips

/**
 * The gesture thresholds in pixels, so every constant is a named, testable
 * quantity instead of an inline literal.
 */
data class WipGestureConfig(
    val touchSlopPx: Float,
    val pinchSlopPx: Float = touchSlopPx,
    val minSpanPx: Float = 24f,
    // Max per-frame span ratio accepted as zoom.
    val maxFrameZoom: Float = 1.6f,
)
