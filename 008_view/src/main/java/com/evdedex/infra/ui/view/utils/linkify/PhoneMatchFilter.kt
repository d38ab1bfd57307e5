package com.evdedex.infra.ui.view.utils.linkify

import android.text.util.Linkify
import com.evdedex.infra.utils.phoneHasCorrectCharAtIndex

/**
 * This class will validate if valid phone is found in a text message.
 * A match is accepted only if the characters right before and right after it are allowed.
 */
internal class PhoneMatchFilter : Linkify.MatchFilter {

    override fun acceptMatch(s: CharSequence, start: Int, end: Int): Boolean {
        // Checks the character just before the match (start - 1, which is -1 at text start) and
        // just after it (end is exclusive).
        return phoneHasCorrectCharAtIndex(s, start - 1) && phoneHasCorrectCharAtIndex(s, end)
    }

}
