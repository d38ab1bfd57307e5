package com.evdedex.infra.ui.view.utils.text.linkify

import android.text.util.Linkify
import com.evdedex.infra.utils.urlHasCorrectCharAtIndex

internal class UrlMatchFilter : Linkify.MatchFilter {

    override fun acceptMatch(s: CharSequence, start: Int, end: Int): Boolean {
        // Both characters bordering the matched span must pass the URL check.
        return s.urlHasCorrectCharAtIndex(start - 1) && s.urlHasCorrectCharAtIndex(end)
    }

}
