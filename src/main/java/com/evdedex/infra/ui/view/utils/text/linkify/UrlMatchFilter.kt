package com.evdedex.infra.ui.view.utils.text.linkify

import android.text.util.Linkify
import com.evdedex.infra.utils.urlHasCorrectCharAtIndex

/**
 * This class will validate if only clean link is found in text message.
 * A match is accepted only if the characters right before and right after it are allowed.
 */
internal class UrlMatchFilter : Linkify.MatchFilter {

    override fun acceptMatch(s: CharSequence, start: Int, end: Int): Boolean {
        // Both characters bordering the matched span must pass the URL check.
        return s.urlHasCorrectCharAtIndex(start - 1) && s.urlHasCorrectCharAtIndex(end)
    }

}
