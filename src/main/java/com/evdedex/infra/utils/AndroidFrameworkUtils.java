/*
 * Static accessors for the running SDK level and for the application's resources, which are read
 * through Infra's application context on each call.
 */
package com.evdedex.infra.utils;

import android.content.res.Resources;
import android.os.Build;

import com.evdedex.infra.Infra;

public class AndroidFrameworkUtils {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static Resources getResources() {
        return Infra.instance.getApplicationContext().getResources();
    }
}
