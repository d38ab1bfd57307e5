package com.evdedex.infra.messaging_ui.utils

import android.view.View
import androidx.core.view.ViewCompat

/**
 * Lets accessibility services announce the view as a heading (or not).
 */
fun markAsAccessibilityHeading(view: View, isHeading: Boolean) {
    ViewCompat.setAccessibilityHeading(view, isHeading)
}
