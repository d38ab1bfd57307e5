package com.evdedex.infra.ui.view.utils.linkify

import android.text.util.Linkify
import com.evdedex.infra.utils.urlHasCorrectCharAtIndex

/**
 * This class will validate if only clean link is found in text message.
 * A match is accepted only if the characters right before and right after it are allowed.
 */
internal class UrlMatchFilter : Linkify.MatchFilter {

    override fun acceptMatch(s: CharSequence, start: Int, end: Int): Boolean {
        // Checks the character just before the match (start - 1, which is -1 at text start) and
        // just after it (end is exclusive).
        return urlHasCorrectCharAtIndex(s, start - 1) && urlHasCorrectCharAtIndex(s, end)
    }

}
