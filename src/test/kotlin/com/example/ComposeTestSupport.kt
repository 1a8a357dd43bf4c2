package com.example

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf

/**
 * Composition effects run on the main looper, as on a device (the test default resumes them on
 * whichever thread finished the request, and their state writes were sometimes lost).
 */
@OptIn(ExperimentalTestApi::class)
internal fun mainLooperComposeRule() = createComposeRule(Dispatchers.Main)

/** Waits for [ok], letting the main looper's time run on in 50 ms steps. */
internal fun ComposeTestRule.await(ok: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    waitForIdle()
    ok()
}

internal fun ComposeTestRule.shown(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
