/*
 * Keeps, in a static flag, whether the active network was connected at the last connectivity
 * broadcast. Any thread can read the flag through isAvailable, and volatile makes the latest write
 * visible to them.
 */
package com.lorralio.tflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE (declared in the manifest) and keeps whether the
 * active network is connected.
 */

public class NetworkChecker extends BroadcastReceiver {

    // A network is assumed until a broadcast says otherwise.
    private static volatile boolean available = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, or no active network, networkInfo is null and the flag
        // becomes false.
        NetworkInfo networkInfo = connectivityManager != null ?
                connectivityManager.getActiveNetworkInfo() : null;
        available = networkInfo != null && networkInfo.isConnected();
    }

    // Returns true if the last connectivity broadcast found a connected network.
    static boolean isAvailable() {
        return available;
    }
}
