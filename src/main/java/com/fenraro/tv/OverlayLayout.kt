package com.fenraro.tv

/**
 * Placement of the overlay as pure math:
 *
 *  1. where the original text sits on the source screen — its normalized box;
 *  2. where it lands on this screen — the box corners mapped through the calibration;
 *  3. the mask follows the original (FITTED), spans the screen width (BAND), or is
 *     absent (NONE);
 *  4. the translation draws centered on that zone, clamped to the screen.
 */
object OverlayLayout {
    data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
        val centerX: Float get() = (left + right) / 2

        /**
         * Bounding box of both rects.
         */
        fun union(other: Rect) =
            Rect(minOf(left, other.left), minOf(top, other.top), maxOf(right, other.right), maxOf(bottom, other.bottom))

        /**
         * Positive dx and dy grow the rect on every side; negative values shrink it.
         */
        fun inset(dx: Float, dy: Float) = Rect(left - dx, top - dy, right + dx, bottom + dy)
    }

    /** Used when a message carries no box. */
    val defaultBox = Box(0.1, 0.8, 0.8, 0.12)

    /** The box corners mapped to screen pixels: zoomed around the center to undo
     *  the calibration's overscan, then shifted down by its vertical offset. */
    fun target(box: Box?, width: Int, height: Int, calibration: Calibration): Rect {
        val b = box ?: defaultBox
        // This undoes the overscan on each side: overscan 0.05 gives zoom 1/0.9 ≈ 1.11. Overscan
        // must stay below 0.5, where the divisor reaches zero.
        val zoom = 1.0 / (1.0 - 2.0 * calibration.overscan)
        // Example: u = 0.1, zoom 1.11 and width 1920 give (−0.4 × 1.11 + 0.5) × 1920 ≈ 107 px.
        fun x(u: Double) = ((((u - 0.5) * zoom + 0.5) * width).toFloat())
        // offsetY is a fraction of the height, added after the zoom so it is not scaled.
        fun y(v: Double) = ((((v - 0.5) * zoom + 0.5 + calibration.offsetY) * height).toFloat())
        return Rect(x(b.x), y(b.y), x(b.x + b.width), y(b.y + b.height))
    }

    /** Text render width: the target width, but no less than 60% and no more
     *  than 92% of the screen width. */
    fun textWidth(target: Rect, screenWidth: Int): Float =
        maxOf(target.width, screenWidth * 0.6f).coerceAtMost(screenWidth * 0.92f)

    /** The quad covering the original while its translation shows; null for
     *  NONE. BAND stretches across the full screen width. */
    fun mask(mask: Style.Mask, original: Rect, text: Rect, screenWidth: Int, padding: Float): Rect? =
        when (mask) {
            Style.Mask.NONE -> null
            // Full padding on the left and right, half padding above and below.
            Style.Mask.FITTED -> original.union(text).inset(padding, padding / 2)
            Style.Mask.BAND -> original.union(text).inset(0f, padding / 2)
                .copy(left = 0f, right = screenWidth.toFloat())
        }

    /** Draw-left for a text block of [width] centered on [centerX], pulled
     *  back onto the screen. */
    fun clampedLeft(centerX: Float, width: Float, screenWidth: Int): Float =
        (centerX - width / 2).coerceIn(0f, maxOf(0f, screenWidth - width))
}
