/*
 * Plain JVM tests of OverlayLayout's geometry, on 1000-pixel screens so fractions read directly as
 * pixels.
 */
package com.fenraro.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Placement of the overlay: calibration, text width, clamping and masks. */
class OverlayLayoutTest {
    @Test
    fun targetUndoesOverscanThenShiftsByTheOffset() {
        val box = Box(0.25, 0.5, 0.5, 0.25)
        // With no calibration, box fractions times 1000 give the edges: 0.25 to 0.75 across and
        // 0.5 to 0.75 down.
        assertEquals(OverlayLayout.Rect(250f, 500f, 750f, 750f), OverlayLayout.target(box, 1000, 1000, Calibration()))
        val t = OverlayLayout.target(box, 1000, 1000, Calibration(overscan = 0.25, offsetY = 0.1))
        // The expected numbers match scaling by 2 about the centre, which is 1/(1 − 2 × 0.25), and
        // then shifting down by 0.1 × 1000. So 250..750 becomes 0..1000, and 500..750 becomes
        // 500..1000 and then 600..1100.
        assertEquals(OverlayLayout.Rect(0f, 600f, 1000f, 1100f), t)
        // A null box falls back to defaultBox.
        assertEquals(OverlayLayout.target(OverlayLayout.defaultBox, 1000, 1000, Calibration()), OverlayLayout.target(null, 1000, 1000, Calibration()))
    }

    @Test
    fun textStaysOnScreenWithinItsWidthBounds() {
        val narrow = OverlayLayout.Rect(0f, 0f, 100f, 10f)
        // A 100 px span still gets 600 px of text and a 2000 px span gets 920, the floor and
        // ceiling expected on a 1000 px screen.
        assertEquals(600f, OverlayLayout.textWidth(narrow, 1000), 0.01f)
        assertEquals(920f, OverlayLayout.textWidth(narrow.copy(right = 2000f), 1000), 0.01f)
        // A 600 px text centred at 100 would start at −200, so it is pinned to 0. Centred at 900
        // it would end at 1200, so its left becomes 1000 − 600 = 400.
        assertEquals(0f, OverlayLayout.clampedLeft(100f, 600f, 1000), 0f)
        assertEquals(400f, OverlayLayout.clampedLeft(900f, 600f, 1000), 0f)
    }

    @Test
    fun masksFollowTheOriginalSpanTheScreenOrAreNone() {
        val original = OverlayLayout.Rect(100f, 100f, 300f, 200f)
        val text = OverlayLayout.Rect(50f, 150f, 250f, 250f)
        // FITTED covers the union of both rects (50..300 across, 100..250 down), padded by 10
        // across and 5 down. BAND keeps those rows but spans the full 1000 px.
        assertEquals(OverlayLayout.Rect(40f, 95f, 310f, 255f), OverlayLayout.mask(Style.Mask.FITTED, original, text, 1000, 10f))
        assertEquals(OverlayLayout.Rect(0f, 95f, 1000f, 255f), OverlayLayout.mask(Style.Mask.BAND, original, text, 1000, 10f))
        assertNull(OverlayLayout.mask(Style.Mask.NONE, original, text, 1000, 10f))
    }
}
