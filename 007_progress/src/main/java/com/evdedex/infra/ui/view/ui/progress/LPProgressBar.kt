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
import com.evdedex.infra.ui.R

class LPProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    private val progressDrawable = ProgressDrawable()
    private var progress = 0f
    private val progressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.RESTART
    }
    private var progressTrackWeight: Float = DEFAULT_PROGRESS_TRACK

    init {
        readFromAttributes(context, attrs, defStyleAttr, defStyleRes) { ta ->
            progressDrawable.color = ta.getColor(R.styleable.LPProgressBar_progress_color, Color.BLUE)
            progressDrawable.cornerRadius = ta.getDimension(R.styleable.LPProgressBar_progress_corner_radius, 0.0f)
            progressTrackWeight = ta.getFloat(R.styleable.LPProgressBar_progress_weight, DEFAULT_PROGRESS_TRACK)
            val animationDuration = ta.getInt(R.styleable.LPProgressBar_progress_animation_duration, DEFAULT_DURATION)
            progressAnimator.duration = animationDuration.toLong()
        }
    }

    private fun setProgress(value: Float) {
        progress = value
        // Uses the last measured size, so before the first measure the bounds are computed against
        // 0 width and height.
        changeProgressBounds(progressDrawable, progress, measuredWidth, measuredHeight)
    }

    //#region: Lifecycle
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        progressDrawable.callback = this
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val w: Int = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> suggestedMinimumWidth.coerceAtMost(widthSize)
            MeasureSpec.UNSPECIFIED -> suggestedMinimumWidth
            else -> suggestedMinimumWidth
        }
        val h: Int = when (heightMode) {
            MeasureSpec.EXACTLY -> heightSize
            MeasureSpec.AT_MOST -> suggestedMinimumHeight.coerceAtMost(heightSize)
            MeasureSpec.UNSPECIFIED -> suggestedMinimumHeight
            else -> suggestedMinimumHeight
        }
        setMeasuredDimension(w, h)
        // Bounds are recomputed here because a size change alone would otherwise leave the segment
        // sized for the old width.
        changeProgressBounds(progressDrawable, progress, w, h)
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
    //#endregion

    override fun verifyDrawable(who: Drawable): Boolean {
        // Without this, invalidateSelf calls from the drawable would not redraw this view.
        return super.verifyDrawable(who) || who === progressDrawable
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when (visibility) {
            VISIBLE -> startAnimation()
            else -> stopAnimation()
        }
    }

    private inline fun readFromAttributes(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int, block: (TypedArray) -> Unit
    ) {
        // The TypedArray is recycled right after the block, so it must not be kept or read outside
        // it.
        context.obtainStyledAttributes(attrs, R.styleable.LPProgressBar, defStyleAttr, defStyleRes)
            .also(block)
            .recycle()
    }

    private fun Context.toPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }

    private fun startAnimation() {
        with(progressAnimator) {
            // The guard keeps a second call while running from adding a duplicate update listener.
            if (!isStarted && !isRunning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Resumes the sweep from the last stored progress instead of restarting at 0;
                    // this setter exists only from API 22, so older devices restart at 0.
                    setCurrentFraction(progress)
                }
                addUpdateListener { animation ->
                    setProgress(animation.animatedValue as? Float ?: 0f)
                }
                start()
            }
        }
    }

    override fun getSuggestedMinimumHeight(): Int {
        // 4dp converted to pixels, e.g. 12px at density 3; used as the height under AT_MOST or
        // UNSPECIFIED.
        return context.toPx(DEFAULT_MINIMUM_HEIGHT_IN_DP).toInt()
    }

    private fun stopAnimation() {
        with(progressAnimator) {
            // Listeners are removed on every stop because startAnimation adds a fresh one each
            // time; keeping them would stack updates.
            removeAllUpdateListeners()
            if (isStarted || isRunning) {
                cancel()
            }
        }
    }

    private fun changeProgressBounds(progressDrawable: ProgressDrawable, progress: Float, width: Int, height: Int) {
        val progressTrackLength: Float = width * progressTrackWeight // Track length is a constant share of the width
        // Offset runs from -track to width, so the segment enters from the left and leaves past
        // the right edge. Example: width 400, weight 0.5 gives track 200; progress 0 gives bounds
        // -200..0 (hidden), 0.5 gives 100..300, 1 gives 400..600 (hidden).
        val progressOffset = (progress * (width + progressTrackLength)) - progressTrackLength
        progressDrawable.setBounds(progressOffset.toInt(), 0, (progressOffset + progressTrackLength).toInt(), height)
    }

    companion object {
        private const val DEFAULT_PROGRESS_TRACK = 0.5F
        private const val DEFAULT_MINIMUM_HEIGHT_IN_DP = 4f
        private const val DEFAULT_DURATION = 1250
    }
}
