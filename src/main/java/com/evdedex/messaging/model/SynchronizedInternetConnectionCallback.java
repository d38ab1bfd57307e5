/*
 * Runs a Runnable once the network is available. It runs directly on the calling thread when
 * InternetConnectionService reports a network, otherwise from a default network callback
 * registered with ConnectivityManager.
 */
package com.evdedex.messaging.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.evdedex.infra.Infra;
import com.evdedex.infra.InternetConnectionService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs its work once the device is online: at once when it is, else when the network comes.
 */
public class SynchronizedInternetConnectionCallback {

    private final Runnable mRunnable;

    public SynchronizedInternetConnectionCallback(Runnable runnable) {
        mRunnable = runnable;
    }

    public void execute() {
        if (InternetConnectionService.isNetworkAvailable()) {
            mRunnable.run();
            return;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) Infra.instance.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            private final AtomicBoolean mDone = new AtomicBoolean();

            @Override
            public void onAvailable(Network network) {
                // compareAndSet lets only the first onAvailable unregister the callback and run
                // the work, even if more calls arrive before unregistering takes effect.
                if (mDone.compareAndSet(false, true)) {
                    connectivityManager.unregisterNetworkCallback(this);
                    mRunnable.run();
                }
            }
        });
    }
}
