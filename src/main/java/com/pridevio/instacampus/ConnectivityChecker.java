/*
 * Answers whether the device is online by asking the system connectivity service afresh on every
 * call, with nothing cached between calls.
 */
package com.pridevio.instacampus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Asks the system whether a network is connected. */
public class ConnectivityChecker {
    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network yields null, which counts as offline.
        return network != null && network.isConnected();
    }
}
