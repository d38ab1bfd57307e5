package com.evdedex.infra.controller

/**
 * Something that plays audio and can be stopped when another playback starts.
 */
interface AudioPlayable {
    fun stopPlaying()
}
