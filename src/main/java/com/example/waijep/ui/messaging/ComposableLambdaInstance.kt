package com.example.waijep.ui.messaging

/**
 * The factory the messaging singletons are written with: it hands back [block] itself, a plain
 * composable lambda. [key] and [tracked] are kept as the singletons' labels and do nothing.
 */
internal fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: T): T = block
