/*
 * Keeps the two thumbs as percentages and converts them to pixels through xOf and percentOf, which
 * reserve a thumb's width at each end of the track. A touch takes the nearer thumb. Drags clamp it
 * to 0–100 and to the other thumb, and RangeChangeListener hears the start, each change and the
 * end. setThumbValue only stores a value, so callers must call refresh to redraw. onRangeCreated
 * reports both starting values once, when the view first gets a size.
 */
package com.jalsavan.screenrecording.customvideoviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.jalsavan.screenrecording.R
import listeners.RangeChangeListener
import kotlin.math.abs

/**
 * Two-thumb range bar laid over the frame strip. Thumb 0 marks the start, thumb 1 the end, both
 * in percent (0 to 100) of the track; the start thumb cannot pass the end thumb.
 */
class CustomRangeSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Values are floats, so drags keep fractional percents, although setThumbValue can only write
     * whole numbers.
     */
    private val values = floatArrayOf(0f, 100f)
    private var listener: RangeChangeListener? = null
    /**
     * -1 means no drag is in progress. Only ACTION_DOWN picks a thumb, so move and up events
     * without a preceding down are ignored.
     */
    private var activeThumb = -1
    /**
     * Converts 12 dp to pixels. At density 3.0 this gives 36 px.
     */
    private val thumbWidth = 12 * resources.displayMetrics.density
    private val thumbPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.colorAccent) }
    private val shadePaint = Paint().apply { color = 0x99000000.toInt() }

    fun setOnRangeChangeListener(listener: RangeChangeListener) {
        this.listener = listener
    }

    fun setThumbValue(index: Int, value: Int) {
        values[index] = value.toFloat()
    }

    fun refresh() {
        invalidate()
    }

    /**
     * With a width of 1036 px and a thumb width of 18 px the track is 1000 px wide. So 25% maps to
     * x = 18 + 250 = 268.
     */
    private fun xOf(percent: Float) = thumbWidth + (width - 2 * thumbWidth) * percent / 100

    /**
     * This is the inverse of xOf, clamped. x = 268 gives 25 on that same track, and a touch left
     * of 18 px gives 0.
     */
    private fun percentOf(x: Float) = ((x - thumbWidth) * 100 / (width - 2 * thumbWidth)).coerceIn(0f, 100f)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The old width is 0 only on the first size change, so the listener hears onRangeCreated
        // once per thumb. A listener set after the first layout never hears it.
        if (oldw == 0) {
            for (i in 0..1) listener?.onRangeCreated(this, i, values[i])
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        val left = xOf(values[0])
        val right = xOf(values[1])
        // Shades the area left of the start thumb and right of the end thumb, leaving the chosen
        // range clear.
        canvas.drawRect(0f, 0f, left, h, shadePaint)
        canvas.drawRect(right, 0f, width.toFloat(), h, shadePaint)
        // The start thumb is drawn just left of its x and the end thumb just right of its x. So
        // the thumbs sit outside the selected span and never overlap, even when the two values are
        // equal.
        canvas.drawRect(left - thumbWidth, 0f, left, h, thumbPaint)
        canvas.drawRect(right, 0f, right + thumbWidth, h, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Ties go to thumb 0, so when both thumbs share a value the start thumb is taken, and
            // it stays at or below the end thumb.
            MotionEvent.ACTION_DOWN -> {
                // The thumb nearer the touch is taken.
                activeThumb = if (abs(event.x - xOf(values[0])) <= abs(event.x - xOf(values[1]))) 0 else 1
                listener?.onRangeStart(this, activeThumb, values[activeThumb])
            }
            MotionEvent.ACTION_MOVE -> if (activeThumb >= 0) {
                val percent = percentOf(event.x)
                // Clamped against the other thumb. With the start at 30 and the end at 60,
                // dragging the start to 75% leaves it at 60.
                values[activeThumb] =
                    if (activeThumb == 0) minOf(percent, values[1]) else maxOf(percent, values[0])
                invalidate()
                listener?.onRangeChanged(this, activeThumb, values[activeThumb])
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (activeThumb >= 0) {
                listener?.onRangeEnd(this, activeThumb, values[activeThumb])
                activeThumb = -1
            }
        }
        // Every event is claimed, so the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true
    }
}
