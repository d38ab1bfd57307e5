/*
 * Tracks which AudioPlayable items are playing so that starting one stops all others first;
 * stopping an item calls its own stopPlaying and then drops it from the set, logging the set after
 * each change.
 */
package com.evdedex.infra.controller

import com.evdedex.infra.log.LPMobileLog
import java.util.HashSet

class PlayingAudioManager {
    private val TAG = "PlayingAudioManager"

    /**
     * A HashSet, so adding the same item twice keeps one entry; being public, outside code can
     * change it without logging.
     */
    val mCurrentlyPlayingList: MutableSet<AudioPlayable> = HashSet()

    private fun addPlaying(audioPlayable: AudioPlayable) {
        LPMobileLog.d(TAG, "addPlaying: adding $audioPlayable")
        mCurrentlyPlayingList.add(audioPlayable)
        LPMobileLog.d(TAG, this.toString())
    }

    /**
     * Stopping comes before adding, otherwise the new item would be stopped too.
     */
    fun addPlayingAndStopOthers(audioPlayable: AudioPlayable) {
        LPMobileLog.d(TAG, "addPlayingAndStopOthers: adding $audioPlayable")
        stopAllCurrentlyPlaying()
        addPlaying(audioPlayable)
    }

    /**
     * Only forgets the item without stopping it; removing one not in the set changes nothing.
     */
    fun removePlaying(audioPlayable: AudioPlayable) {
        LPMobileLog.d(TAG, "removePlaying: removing $audioPlayable")
        mCurrentlyPlayingList.remove(audioPlayable)
        LPMobileLog.d(TAG, this.toString())
    }

    fun stopPlaying(audioPlayable: AudioPlayable) {
        LPMobileLog.d(TAG, "stopPlaying: stopping and removing $audioPlayable")
        audioPlayable.stopPlaying()
        removePlaying(audioPlayable)
    }

    fun stopAllCurrentlyPlaying() {
        // Iterate over a copy, since stopPlaying removes items from the set
        for (audioPlayable in mCurrentlyPlayingList.toList()) {
            stopPlaying(audioPlayable)
        }

        LPMobileLog.d(TAG, this.toString())
    }

    override fun toString(): String {
        // With two items this gives "Currently in list 2 items. " followed by both items in
        // brackets.
        return "Currently in list " + mCurrentlyPlayingList.size + " items. " + mCurrentlyPlayingList
    }
}
