/*
 * Converts pixel sizes to dp or sp with the display metrics of the context's resources.
 */
package com.evdedex.infra.utils

import android.content.Context
import android.util.TypedValue

object MetricsUtils {
    fun convertPixelsToDp(px: Float, context: Context): Float {
        return px / context.resources.displayMetrics.density
    }

    fun convertPixelsToSp(px: Float, context: Context): Float {
        // One sp in pixels includes the font scale, so at density 2 and font scale 1.5, 30 px
        // gives 10 sp.
        return px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, context.resources.displayMetrics)
    }
}
