/*
 * Passes every broadcast it receives to updateNetworkState on the NetworkGuard it was built with,
 * so its registered intent filter decides when the network is rechecked.
 */
package com.telrorix.shield.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    private NetworkGuard networkGuard;
    public ConnectionChangeReceiver(NetworkGuard networkGuard) {
        this.networkGuard = networkGuard;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        networkGuard.updateNetworkState();
    }
}
