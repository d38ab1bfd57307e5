package com.evdedex.infra.ui.view.utils.text.linkify

import android.text.util.Linkify
import com.evdedex.infra.utils.phoneHasCorrectCharAtIndex

internal class PhoneMatchFilter : Linkify.MatchFilter {

    override fun acceptMatch(s: CharSequence, start: Int, end: Int): Boolean {
        // Checks the characters bordering the match: start minus one, and exclusive end.
        return s.phoneHasCorrectCharAtIndex(start - 1) && s.phoneHasCorrectCharAtIndex(end)
    }

}
