package com.example.waijep.ui.wips

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Stateful, pure gesture classification: one instance per gesture (begin at
 * the first contact, feed every frame, discard at release). It depends only on
 * the pure [PointerSample] value, so the whole state machine is JVM-testable.
 *
 *  - a ONE-finger drag is [GestureKind.PAN] ONLY when it began zoomed, else
 *    [GestureKind.PASS_THROUGH];
 *  - a pointer change while a pinch is active is absorbed in place
 *    (re-anchor the centroid + span, ZERO zoom/pan delta).
 *
 * Thresholds are injected ([WipGestureConfig]) so tests freeze the exact gate.
 */
class WipGestureClassifier(private val cfg: WipGestureConfig) {

    var kind: GestureKind = GestureKind.UNDECIDED
        private set

    // One-finger undecided/pan
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    private var started = false
    private var zoomedAtStart = false
    // Pinch
    private var pinchCommitted = false
    private var startSpan = 0f; private var prevSpan = 0f
    private var startCx = 0f; private var startCy = 0f
    private var prevCx = 0f; private var prevCy = 0f
    private var ids: List<Long> = emptyList()
    private var lastId = Long.MIN_VALUE

    /** Reset for a fresh gesture. [zoomed] = the zoom state at the first
     *  contact, the PAN-vs-PASS_THROUGH discriminator. */
    fun begin(zoomed: Boolean) {
        kind = GestureKind.UNDECIDED
        zoomedAtStart = zoomed
        started = false
        ids = emptyList()
        pinchCommitted = false
        lastId = Long.MIN_VALUE
    }

    /** Feed one frame; returns this frame's delta (identity if none). */
    fun onFrame(raw: List<PointerSample>): GestureOutput {
        // An empty frame means release: kind becomes ENDED, and every later frame returns identity
        // until the next begin.
        if (raw.isEmpty()) {
            kind = GestureKind.ENDED
            return GestureOutput(false, 1f, 0f, 0f, 0f, 0f, kind)
        }
        // Drop samples with non-finite coordinates so they never reach a
        // pan accumulation or a pinch centroid/span.
        val p = raw
            .filter { it.x.isFinite() && it.y.isFinite() }
            .sortedBy { it.id } // stable pointer order across frames
        // When every sample is non-finite the kind is left unchanged, so one bad frame never ends
        // or decides the gesture.
        if (p.isEmpty()) return GestureOutput(false, 1f, 0f, 0f, 0f, 0f, kind)
        return when (kind) {
            GestureKind.ENDED, GestureKind.PASS_THROUGH ->
                GestureOutput(false, 1f, 0f, 0f, 0f, 0f, kind)
            GestureKind.UNDECIDED -> undecided(p)
            GestureKind.PINCH -> pinch(p)
            GestureKind.PAN -> pan(p)
        }
    }

    /** Decide the first gesture from the earliest frames of contact. */
    private fun undecided(p: List<PointerSample>): GestureOutput {
        if (p.size >= 2) return startPinch(p) // a second finger starts a pinch
        val s = p[0]
        if (!started) {
            started = true
            downX = s.x; downY = s.y; lastX = s.x; lastY = s.y; lastId = s.id
            return GestureOutput(false, 1f, 0f, 0f, 0f, 0f, kind)
        }
        val moveDist = hypot((s.x - downX).toDouble(), (s.y - downY).toDouble()).toFloat()
        // The slop distance is measured from the down point, but lastX/lastY follow each frame, so
        // the first pan delta covers only the committing frame's move.
        if (moveDist < cfg.touchSlopPx) {
            lastX = s.x; lastY = s.y // track the latest point while within slop
            return GestureOutput(false, 1f, 0f, 0f, 0f, 0f, kind)
        }
        return if (zoomedAtStart) {
            kind = GestureKind.PAN
            // Commit this frame's move as the first pan delta.
            val out = GestureOutput(true, 1f, s.x - lastX, s.y - lastY,
                0f, 0f, kind)
            lastX = s.x; lastY = s.y
            out
        } else {
            kind = GestureKind.PASS_THROUGH
            GestureOutput(false, 1f, 0f, 0f, 0f, 0f, kind)
        }
    }

    private fun startPinch(p: List<PointerSample>): GestureOutput {
        kind = GestureKind.PINCH
        // The ids come from the id-sorted list, so list equality detects membership changes
        // regardless of input order.
        ids = p.map { it.id }
        val c = centroid(p); val sp = span(p, c)
        startSpan = sp; prevSpan = sp
        startCx = c.first; startCy = c.second
        prevCx = c.first; prevCy = c.second
        pinchCommitted = false
        return GestureOutput(true, 1f, 0f, 0f, c.first, c.second, kind)
    }

    private fun pinch(p: List<PointerSample>): GestureOutput {
        val newIds = p.map { it.id }
        val c = centroid(p)
        // Membership changed (finger up/down): re-anchor, ZERO delta,
        // span measured anew.
        if (newIds != ids) {
            ids = newIds
            prevCx = c.first; prevCy = c.second
            if (newIds.size >= 2) {
                prevSpan = span(p, c)
                // Before commit, a new finger set also re-bases the slop origin, so the drift
                // check starts from the new pointers.
                if (!pinchCommitted) {
                    startSpan = prevSpan; startCx = c.first; startCy = c.second
                }
            }
            return GestureOutput(true, 1f, 0f, 0f, c.first, c.second, kind)
        }
        // Lift-to-one stays PINCH (an active pinch never degrades to pan).
        if (p.size == 1) {
            // With one pointer the span would be 0, so zoom stays 1 and only that finger's motion
            // pans.
            val out = GestureOutput(true, 1f, c.first - prevCx, c.second - prevCy,
                c.first, c.second, kind)
            prevCx = c.first; prevCy = c.second
            return out
        }
        val span = span(p, c)
        if (!pinchCommitted) {
            val spanDrift = abs(span - startSpan)
            val cDrift = hypot((c.first - startCx).toDouble(), (c.second - startCy).toDouble()).toFloat()
            // The pinch waits to commit until the span drifts by pinchSlopPx or the centroid by
            // touchSlopPx, so resting fingers do not jitter the zoom.
            if (spanDrift < cfg.pinchSlopPx && cDrift < cfg.touchSlopPx) {
                return GestureOutput(true, 1f, 0f, 0f, c.first, c.second, kind)
            }
            pinchCommitted = true
            // The first committed frame reports the whole drift from the start values, e.g.
            // startSpan 100 and span 130 give zoom 1.3, so nothing absorbed by the slop is lost.
            val z = safeZoom(startSpan, span)
            val out = GestureOutput(true, z, c.first - startCx, c.second - startCy,
                c.first, c.second, kind)
            prevSpan = span; prevCx = c.first; prevCy = c.second
            return out
        }
        val z = safeZoom(prevSpan, span)
        val out = GestureOutput(true, z, c.first - prevCx, c.second - prevCy,
            c.first, c.second, kind)
        prevSpan = span; prevCx = c.first; prevCy = c.second
        return out
    }

    private fun pan(p: List<PointerSample>): GestureOutput {
        if (p.size >= 2) return startPinch(p)
        val s = p[0]
        // A different pointer id after a lift would otherwise jump by the gap between the two
        // fingers.
        if (s.id != lastId) { // pointer handoff: re-anchor without a delta
            lastId = s.id; lastX = s.x; lastY = s.y
            return GestureOutput(true, 1f, 0f, 0f, 0f, 0f, kind)
        }
        val out = GestureOutput(true, 1f, s.x - lastX, s.y - lastY, 0f, 0f, kind)
        lastX = s.x; lastY = s.y
        return out
    }

    private fun centroid(p: List<PointerSample>): Pair<Float, Float> {
        var sx = 0f; var sy = 0f
        for (s in p) { sx += s.x; sy += s.y }
        return Pair(sx / p.size, sy / p.size)
    }

    private fun span(p: List<PointerSample>, c: Pair<Float, Float>): Float {
        var sum = 0f
        // The span is the mean distance to the centroid: two fingers 100 px apart give 50.
        for (s in p) sum += hypot((s.x - c.first).toDouble(), (s.y - c.second).toDouble()).toFloat()
        return sum / p.size
    }

    /** Per-frame zoom ratio: identity for tiny spans or a non-finite ratio,
     *  otherwise clamped to [1 / maxFrameZoom, maxFrameZoom]. */
    private fun safeZoom(prev: Float, span: Float): Float {
        // Below minSpanPx a tiny change in span would give a huge ratio, so these frames report no
        // zoom.
        if (prev < cfg.minSpanPx || span < cfg.minSpanPx) return 1f // tiny span
        val ratio = span / prev
        if (!ratio.isFinite()) {
            return 1f
        }
        // With the default 1.6, a span going from 50 to 100 (ratio 2) is clamped to 1.6.
        return ratio.coerceIn(1f / cfg.maxFrameZoom, cfg.maxFrameZoom)
    }
}
