/*
 * Every input to the picture (a show or clear, a new style or calibration, a size change) goes
 * through prepare, which rebuilds one Prepared snapshot of layouts, mask rectangle and position
 * from the current frame. onDraw only paints that snapshot and never measures text. When nothing
 * is shown or the view has no size yet, the snapshot is null and nothing is drawn. Only show
 * reports back, through onShown.
 */
package com.fenraro.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.view.View
import kotlin.math.max

/**
 * Renders one subtitle frame at a time, placed in the region the phone
 * sent. Text is drawn with StaticLayouts; the target and mask geometry
 * come from [OverlayLayout].
 *
 * [onShown] is posted on the next animation frame after each show;
 * clears are silent.
 */
class SubtitleView(
    context: Context,
    private val onShown: (generation: Int) -> Unit,
) : View(context) {

    /**
     * The generation is the value later handed to onShown for this frame.
     */
    private data class Content(
        val generation: Int,
        val lines: List<String>,
        val originals: List<String>?,
        val box: Box?,
        val rtl: Boolean,
    )

    /**
     * Rebuilding here lets a style change restyle the frame already on screen without a new show.
     */
    var style: Style = Style()
        set(value) {
            field = value
            prepare()
        }

    /**
     * Calibration goes into OverlayLayout.target, so changing it moves the current frame at once.
     */
    var calibration: Calibration = Calibration()
        set(value) {
            field = value
            prepare()
        }

    private var content: Content? = null
    private var prepared: Prepared? = null

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val outlinePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val originalPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(200, 205, 225)
    }
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
    }

    init {
        isFocusable = false
        isClickable = false
    }

    fun show(generation: Int, lines: List<String>, originals: List<String>?, box: Box?, rtl: Boolean) {
        content = Content(generation, lines, originals, box, rtl)
        prepare()
        // Every show posts its own callback, so two quick shows report both generations, each
        // after a following animation frame.
        postOnAnimation { onShown(generation) }
    }

    fun clear() {
        // Clearing an empty view returns early and skips the rebuild and redraw.
        if (content == null) return
        content = null
        prepare()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A show that arrives before layout builds nothing because width is 0; this rebuild makes
        // it appear once the view is sized.
        prepare()
    }

    private fun prepare() {
        val c = content
        prepared = if (c == null || width <= 0 || height <= 0) null else build(c)
        invalidate()
    }

    private fun build(c: Content): Prepared {
        val target = OverlayLayout.target(c.box, width, height, calibration)
        // Size follows the view height: 1080 px at scale 1.0 gives 48.6 px text, a 6.8 px outline
        // stroke and 26.7 px originals.
        val textSize = height * 0.045f * style.scale.toFloat()
        textPaint.textSize = textSize
        outlinePaint.textSize = textSize
        outlinePaint.strokeWidth = textSize * 0.14f
        originalPaint.textSize = textSize * 0.55f

        val wrapWidth = OverlayLayout.textWidth(target, width).toInt()
        val text = c.lines.joinToString("\n")
        val mainLayout = layout(text, textPaint, wrapWidth, c.rtl)
        val outline = if (style.mask == Style.Mask.NONE) {
            layout(text, outlinePaint, wrapWidth, c.rtl) // mask replaces the outline
        } else null
        // Originals are laid out left to right whatever the frame's direction, and only when the
        // style asks for them.
        val original = c.originals
            ?.takeIf { style.showsOriginal }
            ?.let { layout(it.joinToString("\n"), originalPaint, wrapWidth, false) }

        val gap = textSize * 0.2f
        val blockHeight = mainLayout.height + (original?.height?.plus(gap) ?: 0f)
        // The block is centred on the target's middle, then clamped to the view. For a target from
        // 800 to 1000 and a 120 px block, top is 840. A block taller than the view pins to 0.
        val top = ((target.top + target.bottom) / 2f - blockHeight / 2f)
            .coerceIn(0f, max(0f, height - blockHeight))
        val left = OverlayLayout.clampedLeft(target.centerX, wrapWidth.toFloat(), width)

        val block = OverlayLayout.Rect(left, top, left + wrapWidth, top + blockHeight)
        val mask = OverlayLayout.mask(
            style.mask, target, block, width,
            textSize * 0.5f,
        )
        // An opacity of 0.6 gives alpha 153.
        maskPaint.alpha = (style.maskOpacity * 255.0).toInt()

        return Prepared(
            maskRect = mask?.let { RectF(it.left, it.top, it.right, it.bottom) },
            maskRadius = textSize * 0.3f,
            left = left,
            top = top,
            originalLayout = original,
            gap = gap,
            outlineLayout = outline,
            mainLayout = mainLayout,
        )
    }

    override fun onDraw(canvas: Canvas) {
        val p = prepared ?: return
        // The mask is painted first, so the text sits on top of it.
        p.maskRect?.let { canvas.drawRoundRect(it, p.maskRadius, p.maskRadius, maskPaint) }
        canvas.save()
        canvas.translate(p.left, p.top)
        // The originals sit above the main text, and the canvas moves down by their height plus
        // the gap.
        p.originalLayout?.let {
            it.draw(canvas)
            canvas.translate(0f, it.height + p.gap)
        }
        p.outlineLayout?.draw(canvas) // outline under fill, no mask
        p.mainLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * The width is kept at least 1 so a zero wrap width still builds, and the layout is capped at
     * four lines.
     */
    private fun layout(text: String, paint: TextPaint, width: Int, rtl: Boolean): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, max(width, 1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setTextDirection(
                if (rtl) TextDirectionHeuristics.ANYRTL_LTR
                else TextDirectionHeuristics.FIRSTSTRONG_LTR,
            )
            .setLineSpacing(0f, 1.1f)
            .setMaxLines(4)
            .build()

    private class Prepared(
        val maskRect: RectF?,
        val maskRadius: Float,
        val left: Float,
        val top: Float,
        val originalLayout: StaticLayout?,
        val gap: Float,
        val outlineLayout: StaticLayout?,
        val mainLayout: StaticLayout,
    )
}
