/*
 * Base broadcast receiver that passes the audio-becoming-noisy broadcast to the subclass's
 * onUnpluggedHeadset. Android sends this broadcast when audio output is about to fall back to the
 * speaker, for example when a headset is unplugged.
 */
package com.evdedex.infra.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.evdedex.infra.log.LPMobileLog;

/**
 * Receiver used to detect when the headset was plugged out.
 */
public abstract class DetectHeadsetUnpluggedBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = DetectHeadsetUnpluggedBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other intent action is ignored.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            LPMobileLog.d(TAG, "onReceive: headset unplugged");
            onUnpluggedHeadset();
        }
    }

    /**
     * Raised once the headset unplugged
     */
    protected abstract void onUnpluggedHeadset();
}
