/*
 * One progress item comparing current against target, with met stored as its own flag.
 */
package com.example.waijep.model

data class CreatorRequirement(
    val label: String,
    val current: Int,
    val target: Int,
    val met: Boolean,
)
