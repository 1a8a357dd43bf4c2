/*
 * Provides three Compose pieces for a chat screen: a bottom sheet that lists sticker strings by
 * category and passes the tapped one to a callback, a voice-note bubble that streams a message's
 * audio through its own MediaPlayer and polls the playback position into a progress bar, and a
 * recording bar that runs an AudioRecorder until the user cancels, taps send, or five minutes
 * pass. Players and recorders live in remembered state and are released or cancelled in a
 * DisposableEffect when their composable leaves composition. The recorder starts once when the bar
 * appears, and the file and duration that stop returns decide between onSend and onCancel.
 */
package com.example.waijep.ui.messaging

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onAccent
import com.example.ui.theme.onyxSurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.data.AudioRecorder
import com.example.waijep.data.Stickers
import com.example.waijep.data.formatDuration
import com.example.waijep.model.ChatMessage
import java.io.File
import kotlinx.coroutines.delay

/**
 * Hoja de stickers: emojis grandes por categorías, tocar para enviar de inmediato.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerPickerSheet(onPick: (String) -> Unit, onDismiss: () -> Unit) {
        // Index into Stickers.categories of the selected tab; it starts at 0, so at least one
        // category must exist, and it resets each time the sheet is composed anew.
        var category by remember { mutableIntStateOf(0) }
        val sheetState = rememberModalBottomSheetState()
        ModalBottomSheet(
                onDismissRequest = onDismiss,
                sheetState = sheetState,
                containerColor = onyxSurface,
                modifier = Modifier.testTag("sticker_sheet"),
        ) {
                Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                        LazyRow(
                                contentPadding = PaddingValues(horizontal = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                                // Iterates indices rather than the pairs so the click handler can
                                // store the position; each tab's label is the first element of its
                                // pair.
                                items(Stickers.categories.indices.toList()) { index ->
                                        Text(
                                                text = Stickers.categories[index].first,
                                                modifier =
                                                        Modifier.clickable { category = index },
                                        )
                                }
                        }
                        Spacer(Modifier.size(10.dp))
                        // Six fixed columns, with the height capped at 300dp; beyond that the grid
                        // scrolls instead of growing the sheet.
                        LazyVerticalGrid(
                                columns = GridCells.Fixed(6),
                                modifier =
                                        Modifier.fillMaxWidth()
                                                .heightIn(max = 300.dp)
                                                .padding(horizontal = 8.dp),
                        ) {
                                // Reading the category state here means a tab change rebuilds the
                                // grid with that category's second element, its sticker list.
                                val stickers = Stickers.categories[category].second
                                // A tap calls onPick at once; the sheet does not close itself on a
                                // pick, and only onDismiss reports a dismissal.
                                items(stickers) { sticker ->
                                        Text(
                                                text = sticker,
                                                modifier =
                                                        Modifier.clickable { onPick(sticker) },
                                        )
                                }
                        }
                }
        }
}

/** Burbuja de nota de voz: botón play/pause + barra de progreso + duración. */
@Composable
fun VoiceBubbleContent(message: ChatMessage, isMe: Boolean) {
        // Keying on message.id gives each message its own player and state, so a bubble reused for
        // another message does not inherit the previous player.
        val player = remember(message.id) { MediaPlayer() }
        var isPlaying by remember(message.id) { mutableStateOf(false) }
        var prepared by remember(message.id) { mutableStateOf(false) }
        var progress by remember(message.id) { mutableFloatStateOf(0f) }

        // Releases the native player when the bubble leaves composition or the id changes, so
        // audio and player resources do not outlive the bubble.
        DisposableEffect(message.id) { onDispose { player.release() } }

        // Restarts whenever isPlaying flips; while it is true, the loop polls every 150ms, and a
        // player exception ends the loop instead of crashing the composition.
        LaunchedEffect(isPlaying) {
                while (isPlaying) {
                        try {
                                val dur = player.duration
                                // Duration is only meaningful after preparation, and checking dur
                                // > 0 avoids dividing by zero.
                                if (prepared && dur > 0) {
                                        // Fraction from 0 to 1 for the bar, e.g. a position of
                                        // 4500ms in a 9000ms clip gives 0.5.
                                        progress = player.currentPosition.toFloat() / dur
                                }
                        } catch (_: Exception) {
                                break
                        }
                        delay(150)
                }
        }

        // Own bubbles use onAccent; others use electricCyan.
        val tint = if (isMe) onAccent else electricCyan
        Row(
                modifier = Modifier.width(210.dp).testTag("voice_bubble_${message.id}"),
                verticalAlignment = Alignment.CenterVertically,
        ) {
                // A blank audioUrl makes the tap a no-op; otherwise three cases: pause while
                // playing, resume once prepared, or load and prepare on the first tap.
                IconButton(
                        onClick = {
                                if (message.audioUrl.isBlank()) return@IconButton
                                if (isPlaying) {
                                        player.pause()
                                        isPlaying = false
                                } else if (prepared) {
                                        player.start()
                                        isPlaying = true
                                } else {
                                        try {
                                                // This branch runs while prepared is false, which
                                                // includes a second tap before preparation finishes;
                                                // any exception the player throws here lands in the
                                                // catch and leaves isPlaying false.
                                                player.setDataSource(message.audioUrl)
                                                // Fires asynchronously once the stream is ready;
                                                // setting prepared routes later taps to the resume
                                                // branch, and setting isPlaying starts the polling
                                                // loop.
                                                player.setOnPreparedListener {
                                                        prepared = true
                                                        it.start()
                                                        isPlaying = true
                                                }
                                                // Resets the bar and rewinds, and prepared stays
                                                // true, so the next tap replays from the start
                                                // without preparing again.
                                                player.setOnCompletionListener {
                                                        isPlaying = false
                                                        progress = 0f
                                                        it.seekTo(0)
                                                }
                                                // Returns immediately so the UI thread is not
                                                // blocked while the source loads; the icon shows
                                                // play until the prepared listener runs.
                                                player.prepareAsync()
                                        } catch (_: Exception) {
                                                isPlaying = false
                                        }
                                }
                        },
                        modifier = Modifier.size(40.dp),
                ) {
                        Icon(
                                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (isPlaying) "Pausar" else "Reproducir",
                                modifier = Modifier.size(30.dp),
                                tint = tint,
                        )
                }
                Column(modifier = Modifier.weight(1f)) {
                        LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier.fillMaxWidth(),
                                color = tint,
                                trackColor = tint.copy(alpha = 0.25f),
                        )
                        // Converts milliseconds to whole seconds before formatting, e.g. 65400ms
                        // becomes 65; a null result from formatDuration shows the fallback "0:01".
                        val secs = formatDuration(message.audioMs / 1000)
                        Text(
                                text = "🎤 ${secs ?: "0:01"}",
                                color = if (isMe) onAccent.copy(alpha = 0.75f) else slateGrey,
                                fontSize = 10.5.sp,
                        )
                }
        }
}

/** Barra de grabación: punto rojo + tiempo + cancelar + enviar. */
@Composable
fun RecordingBar(
        onCancel: () -> Unit,
        onSend: (file: File, durationMs: Long) -> Unit,
) {
        val context = LocalContext.current
        // One recorder per bar for as long as the bar stays in composition.
        val recorder = remember { AudioRecorder(context) }
        // Whole seconds counted by the timer loop below, not read from the recorder.
        var elapsed by remember { mutableIntStateOf(0) }

        // Cancels the recorder when the bar leaves composition, so leaving the screen
        // mid-recording stops it too.
        DisposableEffect(Unit) { onDispose { recorder.cancel() } }

        // Runs once; if start reports failure, the caller is told through onCancel and nothing is
        // recorded.
        LaunchedEffect(Unit) {
                val started = recorder.start()
                if (!started) {
                        onCancel()
                        return@LaunchedEffect
                }
                // Cortes automáticos a los 5 min
                while (elapsed < 300) {
                        delay(1000)
                        elapsed++
                }
                // A null result from stop goes to onCancel; otherwise its first element is the
                // file and its second the duration in ms.
                val result = recorder.stop()
                if (result != null) onSend(result.first, result.second) else onCancel()
        }

        Row(
                modifier =
                        Modifier.fillMaxWidth()
                                .background(onyxSurface)
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                .testTag("recording_bar"),
                verticalAlignment = Alignment.CenterVertically,
        ) {
                // Cancels the recorder directly before notifying the caller, so the recording is
                // discarded even if the bar stays on screen.
                IconButton(
                        onClick = {
                                recorder.cancel()
                                onCancel()
                        }
                ) { Icon(Icons.Filled.Close, contentDescription = null) }
                // A small red dot that marks the recording as live.
                Box(
                        modifier =
                                Modifier.size(10.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFFFF4D6D))
                )
                Spacer(Modifier.width(8.dp))
                // Minutes and zero-padded seconds, e.g. an elapsed count of 75 shows "1:15".
                Text(
                        "Grabando… %d:%02d".format(elapsed / 60, elapsed % 60),
                        color = pureWhite,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                )
                // Takes the same stop path as the five-minute cutoff; the timer coroutine keeps
                // counting until the bar leaves composition.
                IconButton(
                        onClick = {
                                val result = recorder.stop()
                                if (result != null) onSend(result.first, result.second) else onCancel()
                        },
                        modifier =
                                Modifier.size(44.dp)
                                        .clip(CircleShape)
                                        .background(electricCyan)
                                        .testTag("send_voice_button"),
                ) { Icon(Icons.Filled.Send, contentDescription = null) }
        }
}
