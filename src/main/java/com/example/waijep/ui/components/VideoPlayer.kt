/*
 * Embeds an Android VideoView in Compose that plays the given URL once it is prepared, optionally
 * looping, and calls onCompleted when playback finishes; playback is stopped when the view is
 * released.
 */
package com.example.waijep.ui.components

import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun InlineVideoPlayer(
    url: String,
    modifier: Modifier = Modifier,
    loop: Boolean = true,
    onCompleted: () -> Unit = {},
) {
    // The factory builds the view once, so later changes to url or loop do not reach the existing
    // player.
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                setVideoURI(Uri.parse(url))
                setOnPreparedListener { player ->
                    player.isLooping = loop
                    start()
                }
                setOnCompletionListener { onCompleted() }
            }
        },
        modifier = modifier,
        onRelease = { it.stopPlayback() },
    )
}
