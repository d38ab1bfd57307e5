package com.evdedex.infra.preferences

import android.content.Context
import com.evdedex.infra.Infra

/**
 * What the push registration stored: the push platform the device registered with.
 */
object PushMessagePreferences {
    private const val PUSH_MESSAGE_SHARED_PREF_FILENAME = "lp_push_message_pref"
    private const val KEY_PUSH_PLATFORM = "push_platform"

    fun getPushPlatform(): String? = Infra.instance.applicationContext
        .getSharedPreferences(PUSH_MESSAGE_SHARED_PREF_FILENAME, Context.MODE_PRIVATE)
        .getString(KEY_PUSH_PLATFORM, null)
}
