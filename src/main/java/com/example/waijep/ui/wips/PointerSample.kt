package com.example.waijep.ui.wips

/** Position of a pointer, identified by its id. */
data class PointerSample(
    val id: Long,
    val x: Float,
    val y: Float,
)
