/*
 * Draws one rounded rectangle that fills its bounds, painted with progressPaint. onBoundsChange
 * copies the integer bounds into a float rectangle that draw uses. The setters call
 * invalidateSelf, so the host view redraws through its callback.
 */
package com.evdedex.infra.ui.view.ui.progress

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A drawable to draw progress element
 * Draw by progress paint [progressPaint]
 */
class ProgressDrawable : Drawable() {

    /**
     * Float copy of the bounds, because drawRoundRect takes a RectF.
     */
    private val progressBounds = RectF()

    /**
     * Paint used to draw the progress
     */
    internal var progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        set(value) {
            field = value
            invalidateSelf()
        }

    /**
     * The rounded corner radius of the [progressPaint], default 0
     */
    var cornerRadius: Float = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    override fun onBoundsChange(bounds: Rect) {
        progressBounds.set(bounds)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // A radius of 0 draws square corners.
        canvas.drawRoundRect(progressBounds, cornerRadius, cornerRadius, progressPaint)
    }

    /**
     * Alpha and the color filter go straight onto the paint, so they also apply to a later color
     * change.
     */
    override fun setAlpha(alpha: Int) {
        progressPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        progressPaint.colorFilter = colorFilter
    }

    @Deprecated("This method is no longer used in graphics optimizations")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
