package com.example.waijep.ui.wips

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The live, observable handle over [WipZoomModel] that the composables read. One instance
 * per WIP. The model does the math; this publishes it (so Compose recomposes on changes)
 * and hosts the just-in-time settle animation.
 */
class WipZoomState {
    /**
     * Private so every model change reaches readers only through publish.
     */
    private val model = WipZoomModel()

    var scale by mutableFloatStateOf(1f)
        private set
    var offsetX by mutableFloatStateOf(0f)
        private set
    var offsetY by mutableFloatStateOf(0f)
        private set
    var immersive by mutableStateOf(false)
        private set

    /**
     * These stay zero until the first gesture, and model.pinch ignores frames until then.
     */
    private var widthPx = 0f
    private var heightPx = 0f
    private var settleJob: Job? = null

    val isZoomed: Boolean get() = model.isZoomed

    fun updateSize(w: Float, h: Float) { widthPx = w; heightPx = h }

    fun transform(zoom: Float, focalX: Float, focalY: Float, panX: Float, panY: Float) {
        // Only the focal point is converted to center-origin; pan deltas are the same in either
        // origin.
        model.pinch(zoom,
            WipZoomModel.toCenter(focalX, widthPx), WipZoomModel.toCenter(focalY, heightPx),
            panX, panY, widthPx, heightPx)
        publish()
    }

    fun reset() { cancelSettle(); model.reset(); publish() }

    /**
     * Leaves the model mid-settle, so the user continues from the partly unwound transform.
     */
    fun cancelSettle() { settleJob?.cancel(); settleJob = null }

    /**
     * Cancellable just-in-time settle for this gesture: if the zoom ended below the
     * snap-back threshold, unwind toward the minimum scale with the eased curve; otherwise
     * just clamp pan to bounds.
     */
    fun settleIn(scope: CoroutineScope) {
        // Cancelling first stops two settles from writing the model at once.
        cancelSettle()
        settleJob = scope.launch { settle() }
    }

    private suspend fun settle() {
        if (!model.shouldSnapBack()) { model.clamp(widthPx, heightPx); publish(); return }
        // Start values are captured once; each frame lerps from these, not from the already-moved
        // model.
        val fs = model.scale; val ftx = model.tx; val fty = model.ty
        animate(0f, 1f, animationSpec = tween(200, easing = WipEaseOut)) { p, _ ->
            model.snapProgress(fs, ftx, fty, p); publish()
        }
        // Reached only if not cancelled. It forces exact rest values whatever the last frame's
        // progress.
        model.snapProgress(fs, ftx, fty, 1f); publish()
    }

    private fun publish() {
        // Every model change must end here, or the composables keep stale values.
        scale = model.scale; offsetX = model.tx; offsetY = model.ty; immersive = model.immersive
    }
}
