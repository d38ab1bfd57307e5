/*
 * Decides how touches on a message TextView are handled. A touch goes to plain scroll handling,
 * with any selection cleared, when the behavior is selectable or the touch lands outside the text
 * of its line. Otherwise a finger lift over a URLSpan is offered to the listener, and
 * LinkMovementMethod handles the touch if the listener does not take it. Both the hit test and the
 * link lookup move the touch point into layout coordinates the same way.
 */
package com.evdedex.infra.messaging_ui.view.adapter

import android.graphics.RectF
import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.Touch
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

import com.evdedex.infra.messaging_ui.view.adapter.copybehavior.ContextualActionBehavior

/**
 * Both arguments may be null. A null behavior never counts as selectable, and a null listener
 * never consumes a link click.
 */
class ContextualMovementMethod(
    private val contextualActionBehavior: ContextualActionBehavior?,
    private val onLinkMovementListener: OnLinkMovementListener?,
) : LinkMovementMethod() {

    override fun onTouchEvent(
        widget: TextView,
        buffer: Spannable,
        event: MotionEvent
    ): Boolean {
        // The selectable check comes first, so while selection mode is on, links are never opened
        // from a tap.
        return when {
            contextualActionBehavior?.isSelectable == true -> {
                (widget.text as? Spannable)?.let { Selection.removeSelection(it) }
                Touch.onTouchEvent(widget, buffer, event)
            }
            // A touch in the blank space to the right of a short line fails this check and falls
            // to the else branch.
            isActionHandled(widget, event) -> {
                if (handleLinkClick(widget, buffer, event)) {
                    true
                } else {
                    // This is reached for any non-UP action, for a point with no URLSpan, or when
                    // the listener returns false.
                    super.onTouchEvent(widget, buffer, event)
                }
            }
            else -> {
                // Remove selection before the default touch handling
                (widget.text as? Spannable)?.let { Selection.removeSelection(it) }
                Touch.onTouchEvent(widget, buffer, event)
            }
        }
    }

    private fun handleLinkClick(
        widget: TextView,
        buffer: Spannable,
        event: MotionEvent,
    ): Boolean {
        // DOWN and MOVE events return false here, so the parent class still tracks the gesture.
        if (event.action != MotionEvent.ACTION_UP) {
            return false
        } else {

            var x = event.x.toInt()
            var y = event.y.toInt()

            // Subtracting padding and adding scroll turns view coordinates into layout
            // coordinates. For example, x=120 with paddingLeft 16 and scrollX 0 gives 104.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // A zero-length range returns the spans that cover off; if several overlap, only the
            // first is used.
            val link = buffer.getSpans(off, off, URLSpan::class.java)
            return link?.firstOrNull()?.url?.let { url ->
                onLinkMovementListener?.onLinkClicked(url) ?: false
            } ?: false
        }
    }

    /**
     * Check if the touch point lies within the bounds of the touched line
     */
    private fun isActionHandled(textView: TextView, event: MotionEvent): Boolean {
        var x = event.x
        var y = event.y
        x -= textView.totalPaddingLeft.toFloat()
        y -= textView.totalPaddingTop.toFloat()
        x += textView.scrollX
        y += textView.scrollY
        val line = textView.layout.getLineForVertical(y.toInt())
        val bounds = getLineBounds(textView.layout, line)
        return bounds.contains(x, y)
    }

    private fun getLineBounds(layout: Layout, line: Int): RectF {
        val bounds = RectF()
        bounds.left = layout.getLineLeft(line)
        bounds.top = layout.getLineTop(line).toFloat()
        // Right is the left edge plus the measured width, so the rectangle covers only the drawn
        // text and not the full view width.
        bounds.right = layout.getLineLeft(line) + layout.getLineWidth(line)
        bounds.bottom = layout.getLineBottom(line).toFloat()
        return bounds
    }

    /**
     * Declared as a fun interface so callers can pass a lambda; returning true marks the tap as
     * consumed.
     */
    fun interface OnLinkMovementListener {
        fun onLinkClicked(url: String): Boolean
    }
}
