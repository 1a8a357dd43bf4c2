package com.example.waijep.ui.wips

/**
 * Pure zoom/pan state machine for one WIP. No Compose — the composables that own the state
 * translate events/ticks into calls here and mirror [scale]/[tx]/[ty]/[immersive] for
 * rendering. Owns the scaleFactor-1 fallback and non-finite guards and the pixel clamp.
 *
 * Coordinates are center-origin: pass focal points as `x - width / 2` (see [toCenter]).
 * `tx`/`ty` are the translation applied after the center-origin scale.
 */
class WipZoomModel(
    private val minScale: Float = 1f,
    private val maxScale: Float = 3f,
    private val snapBelow: Float = 1.15f,
    private val hideAbove: Float = 1.15f,
    private val showBelow: Float = 1.05f,
) {
    var scale: Float = minScale // == minScale when at rest
        private set
    var tx: Float = 0f
        private set
    var ty: Float = 0f
        private set
    var immersive: Boolean = false // chrome hidden (hysteretic)
        private set

    /**
     * The epsilon keeps float residue near minScale from counting as zoomed.
     */
    val isZoomed: Boolean get() = scale > minScale + 0.001f

    fun reset() { scale = minScale; tx = 0f; ty = 0f; immersive = false }

    /**
     * Apply a frame's [zoom] factor and [panX]/[panY], re-centring the zoom about the
     * center-origin focal point ([focalX], [focalY]) first. Non-finite/non-positive
     * components fall back to identity (scaleFactor-1); scale clamps to [minScale, maxScale].
     * Then clamps translation so the content can't be dragged off-screen.
     */
    fun pinch(zoom: Float, focalX: Float, focalY: Float, panX: Float, panY: Float,
              width: Float, height: Float) {
        // A zero size means no layout yet; the frame is dropped and the state is left untouched.
        if (width <= 0f || height <= 0f) return
        val z = if (!zoom.isFinite() || zoom <= 0f) 1f else zoom
        val px = if (panX.isFinite()) panX else 0f
        val py = if (panY.isFinite()) panY else 0f

        val newScale = (scale * z).coerceIn(minScale, maxScale)
        // The factor actually applied after clamping, e.g. scale 2.8 with zoom 1.5 caps at 3, so
        // effective is about 1.07.
        val effective = newScale / scale
        // Keeps the content point under the focal fixed, e.g. tx 0, focal 100, effective 2 gives
        // tx -100.
        tx = focalX - (focalX - tx) * effective + px
        ty = focalY - (focalY - ty) * effective + py
        scale = newScale
        clamp(width, height)
        updateImmersive()
    }

    /** Pan-only frame (one-finger pan while zoomed). */
    fun pan(panX: Float, panY: Float, width: Float, height: Float) =
        pinch(1f, 0f, 0f, panX, panY, width, height)

    /**
     * Cap translation at this frame's scale, per axis:
     * maxTx = (scale-1)*width/2, maxTy = (scale-1)*height/2. At [minScale] the
     * translation is reset to 0.
     */
    fun clamp(width: Float, height: Float) {
        // E.g. scale 2 and width 1000 give maxTx 500, so the content edge can reach the view edge
        // but not pass it.
        val maxTx = (scale - 1f) * width / 2f
        val maxTy = (scale - 1f) * height / 2f
        tx = tx.coerceIn(-maxTx, maxTx)
        ty = ty.coerceIn(-maxTy, maxTy)
        // Zeroes translation exactly at rest, so leftover float pan cannot offset unzoomed
        // content.
        if (scale <= minScale + 0.0001f) { tx = 0f; ty = 0f }
    }

    /** Whether the current zoom is small enough to unwind to [minScale] on release. */
    fun shouldSnapBack(): Boolean = scale > minScale + 0.001f && scale < snapBelow

    /**
     * Set the transform mid-animation: lerp scale [fromScale]→[minScale] and tx/ty→0, rather
     * than writing the jump to [minScale] in one frame. [progress] is 0..1 from the animation.
     */
    fun snapProgress(fromScale: Float, fromTx: Float, fromTy: Float, progress: Float) {
        val p = progress.coerceIn(0f, 1f)
        scale = fromScale + (minScale - fromScale) * p
        tx = fromTx * (1f - p)
        ty = fromTy * (1f - p)
        // At the end, exact rest values are written so lerp rounding cannot leave isZoomed true.
        if (p >= 1f) { scale = minScale; tx = 0f; ty = 0f }
        updateImmersive()
    }

    /** Chrome hides entering immersive at >= hideAbove, reveals leaving at <= showBelow. */
    private fun updateImmersive() {
        // Between showBelow and hideAbove the previous state holds. At 1.10 hidden chrome stays
        // hidden and shown chrome stays shown, so jitter near one threshold does not flicker.
        immersive = when {
            immersive && scale <= showBelow -> false
            !immersive && scale >= hideAbove -> true
            else -> immersive
        }
    }

    /**
     * toCenter(100, 400) gives -100.
     */
    companion object {
        /** Converts a top-left-origin coordinate into a center-origin one. */
        fun toCenter(v: Float, size: Float): Float = v - size / 2f
    }
}
