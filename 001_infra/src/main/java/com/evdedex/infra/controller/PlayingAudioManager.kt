package com.evdedex.infra.controller

import com.evdedex.infra.log.LPLog

internal class PlayingAudioManager {

    companion object {
        private const val TAG = "PlayingAudioManager"
    }

    /**
     * A set, so adding the same playable twice keeps one entry.
     */
    val mCurrentlyPlayingList: MutableSet<AudioPlayable> = HashSet()
    private fun addPlaying(audioPlayable: AudioPlayable) {
        LPLog.d(TAG, "addPlaying: adding $audioPlayable")
        mCurrentlyPlayingList.add(audioPlayable)
        LPLog.d(TAG, this.toString())
    }

    /**
     * Others are stopped before adding, so the new playable is left as the only entry.
     */
    fun addPlayingAndStopOthers(audioPlayable: AudioPlayable) {
        LPLog.d(TAG, "addPlayingAndStopOthers: adding $audioPlayable")
        stopAllCurrentlyPlaying()
        addPlaying(audioPlayable)
    }

    fun removePlaying(audioPlayable: AudioPlayable) {
        LPLog.d(TAG, "removePlaying: removing $audioPlayable")
        mCurrentlyPlayingList.remove(audioPlayable)
        LPLog.d(TAG, this.toString())
    }

    /**
     * Stops playback first, then drops it from the set.
     */
    fun stopPlaying(audioPlayable: AudioPlayable) {
        LPLog.d(TAG, "stopPlaying: stopping and removing $audioPlayable")
        audioPlayable.stopPlaying()
        removePlaying(audioPlayable)
    }

    fun stopAllCurrentlyPlaying() {
        for (audioPlayable in mCurrentlyPlayingList) {
            stopPlaying(audioPlayable)
        }

        LPLog.d(TAG, this.toString())
    }

    override fun toString(): String {
        return "Currently in list ${mCurrentlyPlayingList.size} items. $mCurrentlyPlayingList"
    }
}
