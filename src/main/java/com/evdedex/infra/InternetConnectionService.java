/*
 * Reports whether the device has a connected active network, using the deprecated NetworkInfo API.
 */
package com.evdedex.infra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnectionService {

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        // Infra.init must have run first; before it, the application context is null and this line
        // throws NullPointerException.
        ConnectivityManager connectivityManager = (ConnectivityManager) Infra.instance.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no active network, the result is false.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
