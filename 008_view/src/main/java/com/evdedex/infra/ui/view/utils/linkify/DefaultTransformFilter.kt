package com.evdedex.infra.ui.view.utils.linkify

import android.text.util.Linkify
import java.util.regex.Matcher

/**
 * Keeps the matched link text as it is, without transforming it.
 */
internal class DefaultTransformFilter : Linkify.TransformFilter {

    override fun transformUrl(match: Matcher, url: String?): String {
        // The whole matched text becomes the link target; the url argument is ignored.
        return match.group()
    }
}
