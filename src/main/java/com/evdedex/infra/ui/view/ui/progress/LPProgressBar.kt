/*
 * An indeterminate progress bar: a segment slides across the view from left to right and then
 * starts over. A looping ValueAnimator produces values from 0 to 1 and writes each one to
 * progress. The progress setter moves the bounds of a ProgressDrawable, and the drawable's
 * invalidation reaches this view through its callback, so the view redraws. The animation runs
 * from a setVisibility(VISIBLE) call until a call with any other visibility or until the view is
 * detached.
 */
package com.evdedex.infra.ui.view.ui.progress

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.ColorInt
import com.evdedex.infra.ui.R
import kotlin.jvm.JvmOverloads

/**
 * Sliding Progress Bar,
 *
 * Progress can be customized with multiple attributes:
 * [R.styleable.LPProgressBar_progress_color]- Color - Color of the progress
 * [R.styleable.LPProgressBar_progress_weight] - Float Show the percentage of the progress on the progress bar see [DEFAULT_PROGRESS_TRACK]
 * [R.styleable.LPProgressBar_progress_animation_duration] - The duration of the progress see [DEFAULT_DURATION]
 * [R.styleable.LPProgressBar_progress_corner_radius] - The radius in pixels of the progress color corners.
 *
 */
class LPProgressBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) :
        View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Width of the moving segment as a fraction of the view width.
     */
    private var progressTrackWeight = DEFAULT_PROGRESS_TRACK
    private val progressDrawable = ProgressDrawable()
    /**
     * Loops from 0 to 1 and restarts at 0 each cycle.
     */
    private val progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.RESTART
    }

    /**
     * Current progress position
     * from 0.0 to 1.0
     */
    private var progress: Float = 0f
        set(value) {
            // Before the first measure, measuredWidth is 0, so the segment has zero width until
            // onMeasure sets the bounds again.
            field = value
            changeProgressBounds(progressDrawable, value, measuredWidth, measuredHeight)
        }

    init {
        readFromAttributes(context, attrs, defStyleAttr, defStyleRes) {
            setColor(progressDrawable, it.getColor(R.styleable.LPProgressBar_progress_color, Color.BLUE))
            progressDrawable.cornerRadius = it.getDimension(R.styleable.LPProgressBar_progress_corner_radius, 0f)
            // Read as a fraction of the width, not in pixels; 0.5 means the segment is half as
            // wide as the view.
            progressTrackWeight =
                    it.getFloat(R.styleable.LPProgressBar_progress_weight, DEFAULT_PROGRESS_TRACK)
            val animationDuration =
                    it.getInt(R.styleable.LPProgressBar_progress_animation_duration, DEFAULT_DURATION)
            // The attribute is in milliseconds; the default is 1250.
            progressAnimator.duration = animationDuration.toLong()
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without this callback, invalidateSelf in the drawable would not redraw this view.
        progressDrawable.callback = this
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val width = when (widthMode) {
            // When the size is AT_MOST, the view takes the smaller of its suggested minimum and
            // the space offered, so the height stays at 4dp unless less space is available.
            MeasureSpec.AT_MOST -> minOf(suggestedMinimumWidth, widthSize)
            MeasureSpec.EXACTLY -> widthSize
            else -> suggestedMinimumWidth
        }
        val height = when (heightMode) {
            MeasureSpec.AT_MOST -> minOf(suggestedMinimumHeight, heightSize)
            MeasureSpec.EXACTLY -> heightSize
            else -> suggestedMinimumHeight
        }
        setMeasuredDimension(width, height)
        // Bounds are set again from the new size, because the progress setter only reads
        // measuredWidth.
        changeProgressBounds(progressDrawable, progress, width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        progressDrawable.draw(canvas)
    }

    override fun onDetachedFromWindow() {
        progressDrawable.callback = null
        stopAnimation()
        super.onDetachedFromWindow()
    }

    /**
     * Accepting progressDrawable here lets its invalidateSelf calls schedule a redraw of this
     * view.
     */
    override fun verifyDrawable(who: Drawable) = super.verifyDrawable(who) || who == progressDrawable

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == VISIBLE) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }

    private inline fun readFromAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int, block: (TypedArray) -> Unit) {
        // The TypedArray is recycled right after the block, so the block must not keep it.
        context.obtainStyledAttributes(attrs, R.styleable.LPProgressBar, defStyleAttr, defStyleRes).run {
            block(this)
            recycle()
        }
    }

    private fun toPx(context: Context, dp: Float) =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    private fun startAnimation() {
        // This check stops a second update listener from being added while the animator is already
        // running.
        if (!progressAnimator.isStarted && !progressAnimator.isRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { // setCurrentFraction requires API 22
                // Resumes from the last progress value; on API 21 and lower the animation restarts
                // from 0.
                progressAnimator.setCurrentFraction(progress)
            }
            progressAnimator.addUpdateListener {
                progress = it.animatedValue as? Float ?: 0f
            }
            progressAnimator.start()
        }
    }

    override fun getSuggestedMinimumHeight(): Int {
        return toPx(context, DEFAULT_MINIMUM_HEIGHT_IN_DP).toInt()
    }

    /**
     * Listeners are removed before cancel, so progress keeps its last value and the next start
     * resumes from there.
     */
    private fun stopAnimation() {
        progressAnimator.removeAllUpdateListeners()
        if (progressAnimator.isStarted || progressAnimator.isRunning) {
            progressAnimator.cancel()
        }
    }

    private fun setColor(drawable: ProgressDrawable, @ColorInt color: Int) {
        drawable.progressPaint.color = color
        drawable.invalidateSelf()
    }

    private fun changeProgressBounds(drawable: ProgressDrawable, progress: Float, width: Int, height: Int) {
        val progressWidth = width * progressTrackWeight
        // The segment travels width plus its own width so it enters and leaves fully. Example:
        // width 400 and weight 0.5 give progressWidth 200. At progress 0 the bounds are -200..0,
        // off the left edge. At 0.5 they are 100..300. At 1 they are 400..600, off the right edge.
        val offsetX = progress * (width + progressWidth) - progressWidth
        drawable.setBounds(offsetX.toInt(), 0, (offsetX + progressWidth).toInt(), height)
    }

    companion object {
        private const val DEFAULT_PROGRESS_TRACK = 0.5f

        /**
         * Default height for progress bar
         */
        private const val DEFAULT_MINIMUM_HEIGHT_IN_DP = 4f
        private const val DEFAULT_DURATION = 1250
    }
}
