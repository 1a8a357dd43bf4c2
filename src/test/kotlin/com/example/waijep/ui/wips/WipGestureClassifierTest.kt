/*
 * Unit tests for the wips gesture classifier and zoom model, fed synthetic pointer frames with an
 * 8 px touch slop. Each classifier is begun as zoomed or not, a frame is a list of pointer
 * samples, and an empty list means every finger lifted. The tests pin down when a gesture is
 * claimed, pans measured from the last point, pinch zoom factors, and the zoom model's focal
 * point, pan clamp and chrome hysteresis.
 */
package com.example.waijep.ui.wips

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WipGestureClassifierTest {
    private fun classifier(zoomed: Boolean) =
        WipGestureClassifier(WipGestureConfig(touchSlopPx = 8f)).apply { begin(zoomed) }

    /**
     * Builds frames with one pointer, or with two pointers on the x axis.
     */
    private fun one(x: Float, y: Float = 0f, id: Long = 1) = listOf(PointerSample(id, x, y))
    private fun two(x1: Float, x2: Float) = listOf(PointerSample(1, x1, 0f), PointerSample(2, x2, 0f))

    @Test
    fun aTapEndsUnclaimedAndAnUnzoomedDragIsLeftToThePager() {
        val tap = classifier(zoomed = false)
        tap.onFrame(one(0f))
        // A 3 px move stays under the 8 px slop, so a tap never claims.
        assertFalse(tap.onFrame(one(3f)).claim)
        assertEquals(GestureKind.ENDED, tap.onFrame(emptyList()).kind)

        val drag = classifier(zoomed = false)
        drag.onFrame(one(0f))
        // 20 px passes the slop, but an unzoomed drag is left to the pager with no transform.
        val out = drag.onFrame(one(20f))
        assertEquals(GestureKind.PASS_THROUGH, out.kind)
        assertFalse(out.claim || out.hasTransform)
    }

    @Test
    fun aZoomedDragPansFromTheLastPointAndAHandoffDoesNotJump() {
        val c = classifier(zoomed = true)
        c.onFrame(one(0f))
        c.onFrame(one(5f))
        val first = c.onFrame(one(20f))
        assertEquals(GestureKind.PAN, first.kind)
        assertTrue(first.claim)
        // The pan is measured from the previous point at 5, not from the start at 0: 20 - 5 = 15.
        assertEquals(15f, first.panX)
        // A new pointer id takes over; its first frame only sets the anchor, so there is no 290 px
        // jump.
        assertFalse(c.onFrame(one(300f, id = 2)).hasTransform)
        assertEquals(10f, c.onFrame(one(310f, id = 2)).panX)
    }

    @Test
    fun aPinchWaitsForTheSlopThenReportsTheWholeDriftAndClampsEachFrame() {
        val c = classifier(zoomed = false)
        c.onFrame(one(0f))
        assertEquals(GestureKind.PINCH, c.onFrame(two(0f, 100f)).kind)
        // A spread of 100 to 110 still reports 1; the next frame reports 130 / 100 = 1.3, the
        // whole drift from the start spread.
        assertEquals(1f, c.onFrame(two(-5f, 105f)).zoom)
        assertEquals(1.3f, c.onFrame(two(-15f, 115f)).zoom, 1e-4f)
        // Going from spread 130 to 300 would be about 2.3, but the expected zoom is 1.6, capped
        // for that frame.
        assertEquals(1.6f, c.onFrame(two(-100f, 200f)).zoom)
        // Lifting one finger keeps the PINCH kind but applies no transform.
        val lifted = c.onFrame(one(-100f))
        assertEquals(GestureKind.PINCH, lifted.kind)
        assertFalse(lifted.hasTransform)
    }

    @Test
    fun zoomKeepsTheFocalPointClampsPanAndHidesChromeWithHysteresis() {
        val m = WipZoomModel()
        m.pinch(2f, 100f, 0f, 0f, 0f, 1000f, 1000f)
        assertEquals(2f, m.scale)
        // A 2x pinch about x = 100 gives tx = 100 - 2 * 100 = -100, which keeps that point in
        // place.
        assertEquals(-100f, m.tx)
        assertTrue(m.immersive)
        m.pan(10_000f, 0f, 1000f, 1000f)
        // A huge pan is clamped to 500 for a 1000 px wide view at 2x.
        assertEquals(500f, m.tx)
        m.pinch(1.1f / 2f, 0f, 0f, 0f, 0f, 1000f, 1000f)
        // At 1.1x the chrome stays hidden (hysteresis) even though snapping back is wanted.
        assertTrue(m.immersive)
        assertTrue(m.shouldSnapBack())
        m.snapProgress(m.scale, m.tx, m.ty, 1f)
        // A snap progress of 1 returns to unzoomed and shows the chrome again.
        assertFalse(m.isZoomed || m.immersive)
    }
}
