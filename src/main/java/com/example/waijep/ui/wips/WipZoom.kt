/*
 * Runs each touch gesture through a fresh WipGestureClassifier, frame by frame, after stopping any
 * running settle and recording the layout size. Claimed frames are consumed, and reported
 * transforms go to WipZoomState.transform. The loop ends on PASS_THROUGH or ENDED; a still-zoomed
 * state then launches its eased settle in the given scope.
 */
package com.example.waijep.ui.wips

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import kotlinx.coroutines.CoroutineScope

/** The smoothing/snap easing (cubic-bezier(0.23, 1, 0.32, 1)), as a Compose Easing. */
val WipEaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

/**
 * Pointer wiring for [WipZoomState], driven by [WipGestureClassifier] over the
 * pointer events of each gesture.
 */
fun Modifier.wipZoomGestures(state: WipZoomState, scope: CoroutineScope): Modifier =
    this.pointerInput(state) {
        val config = WipGestureConfig(touchSlopPx = viewConfiguration.touchSlop)
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            state.cancelSettle() // touching mid-settle hands the transform back to the user
            state.updateSize(size.width.toFloat(), size.height.toFloat())

            val classifier = WipGestureClassifier(config)
            classifier.begin(zoomed = state.isZoomed)
            // The down position is fed as the first frame, before any awaited event.
            classifier.onFrame(listOf(PointerSample(down.id.value, down.position.x, down.position.y)))

            while (classifier.kind != GestureKind.PASS_THROUGH &&
                classifier.kind != GestureKind.ENDED) {
                val event = awaitPointerEvent()
                // Lifted pointers are dropped, so each frame lists only the fingers still down.
                val samples = event.changes.filter { it.pressed }.map {
                    PointerSample(it.id.value, it.position.x, it.position.y)
                }
                val out = classifier.onFrame(samples)
                // Unclaimed frames stay unconsumed, so other pointer handlers still see them.
                if (out.claim) event.changes.forEach { if (it.positionChanged()) it.consume() }
                if (out.hasTransform) {
                    state.transform(out.zoom, out.focalX, out.focalY, out.panX, out.panY)
                }
            }
            if (state.isZoomed) state.settleIn(scope)
        }
    }
