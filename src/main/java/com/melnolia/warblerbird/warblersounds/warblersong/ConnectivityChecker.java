/*
 * Each CONNECTIVITY_CHANGE broadcast recomputes the static flag from the active network.
 * isAvailable only reads that flag, which is volatile, so any thread sees the latest value.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered in the manifest for CONNECTIVITY_CHANGE; keeps the network state of the last such
 * broadcast. The network counts as available until a broadcast says otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        available = network != null && network.isConnected();
    }
}
