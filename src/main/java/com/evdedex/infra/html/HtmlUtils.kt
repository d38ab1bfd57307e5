package com.evdedex.infra.html

import android.text.SpannableString
import androidx.core.text.HtmlCompat

object HtmlUtils {
    /**
     * The HTML's text with its styles and links as spans.
     */
    @JvmStatic
    fun convertHtmlToStyledString(html: String): SpannableString =
        SpannableString(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))
}
