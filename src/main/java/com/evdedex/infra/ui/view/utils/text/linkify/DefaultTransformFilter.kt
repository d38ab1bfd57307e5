package com.evdedex.infra.ui.view.utils.text.linkify

import android.text.util.Linkify
import java.util.regex.Matcher

/**
 * Keeps the matched link text as it is, without transforming it.
 */
internal class DefaultTransformFilter : Linkify.TransformFilter {

    override fun transformUrl(match: Matcher, url: String?): String {
        // Links the matched text itself, ignoring the url Linkify proposes.
        return match.group()
    }

}
