package com.evdedex.infra.ui.view.utils.text.linkify

import android.text.util.Linkify
import com.evdedex.infra.utils.phoneHasCorrectCharAtIndex

/**
 * This class will validate if valid phone is found in a text message.
 * A match is accepted only if the characters right before and right after it are allowed.
 */
internal class PhoneMatchFilter : Linkify.MatchFilter {

    override fun acceptMatch(s: CharSequence, start: Int, end: Int): Boolean {
        // Checks the characters bordering the match: start minus one, and exclusive end.
        return s.phoneHasCorrectCharAtIndex(start - 1) && s.phoneHasCorrectCharAtIndex(end)
    }

}
