package com.evdedex.infra.ui.view.ui.progress

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class ProgressDrawable : Drawable() {
    private val progressBounds = RectF()
    internal var progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        set(value) {
            field = value
            // Each setter invalidates so the host view redraws with the new paint or radius.
            invalidateSelf()
        }
    var cornerRadius: Float = 0F
        set(value) {
            field = value
            invalidateSelf()
        }

    override fun onBoundsChange(bounds: Rect) {
        // Kept as a RectF because drawRoundRect takes float bounds.
        progressBounds.set(bounds)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) = with(canvas) {
        drawRoundRect(progressBounds, cornerRadius, cornerRadius, progressPaint)
    }

    override fun getOpacity(): Int = PixelFormat.OPAQUE

    override fun setAlpha(alpha: Int) {
        progressPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        progressPaint.colorFilter = colorFilter
    }
}
