package com.evdedex.infra.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evdedex.infra.Infra;

/**
 * Broadcasts that stay inside the host app: the intent is bound to the app's own package.
 */
public class LocalBroadcast {

    public static void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public static void sendBroadcast(String action, Bundle extras) {
        Context context = Infra.instance.getApplicationContext();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }
}
