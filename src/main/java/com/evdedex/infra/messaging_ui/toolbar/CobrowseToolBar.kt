/*
 * Toolbar whose setTitle, after the normal update, finds the child TextView showing exactly that
 * title and makes it focusable and marked as an accessibility heading.
 */
package com.evdedex.infra.messaging_ui.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.children

import com.evdedex.infra.messaging_ui.utils.markAsAccessibilityHeading

internal class CobrowseToolBar : Toolbar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        // The title view is found by matching its text among direct children; if none matches, the
        // title is still set but gets no accessibility changes.
        children
            .firstOrNull { it is TextView && it.text == title }
            ?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                markAsAccessibilityHeading(this, true)
            }
    }
}
