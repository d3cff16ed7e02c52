/*
 * Tracks whether Wi-Fi is available and tells the Listener only when that value changes. start
 * takes an immediate reading and then subscribes to changes. On API 21 and later it registers a
 * NetworkCallback limited to Wi-Fi transport, whose available and lost events report true and
 * false. On older versions it registers a ConnectionChangeReceiver for connectivity-change
 * broadcasts. stop undoes whichever registration was made and forgets the cached value, so the
 * first reading after the next start is always reported.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.Objects;

class NetworkGuard {

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final Listener listener;

    private boolean isStarted;

    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectionChangeReceiver connectionReceiver;

    /**
     * Null means no reading has been taken since construction or the last stop. Because of this,
     * the first networkChanged call always reaches the listener.
     */
    private Boolean isWiFiAvailable = null;

    boolean getWiFiAvailable() {
        // While the value is unknown, this answers with a live query and does not cache the
        // result.
        return isWiFiAvailable != null ? isWiFiAvailable : checkWiFiAvailability();
    }

    boolean isStarted() {
        return this.isStarted;
    }

    NetworkGuard(Context context, Listener listener) {
        // The application context is stored so the registration does not keep a shorter-lived
        // context alive.
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager)
                this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    void updateNetworkState() {
        boolean isWiFiAvailable = checkWiFiAvailability();
        networkChanged(isWiFiAvailable);
    }

    void start() {
        // A repeated start is ignored, so callbacks and receivers are never registered twice.
        if (isStarted) {
            return;
        }
        // The reading is taken before registering, so the listener learns the current state
        // without waiting for a network event.
        updateNetworkState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    networkChanged(true);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    networkChanged(false);
                }
            };
            NetworkRequest.Builder request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            connectivityManager.registerNetworkCallback(request.build(), networkCallback);
        } else {
            connectionReceiver = new ConnectionChangeReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(connectionReceiver, intentFilter);
        }
        isStarted = true;
    }

    void stop() {
        // Uses the same version check as start, so it removes the registration that start made.
        // Calling stop without start finds null fields and does nothing.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } else {
            if (connectionReceiver != null) {
                context.unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }
        }

        // Resetting to null forces the next reading to be reported, even if it matches the last
        // one.
        this.isWiFiAvailable = null;
        isStarted = false;
    }

    private boolean checkWiFiAvailability() {
        // API 23 and later check the transports of the active network. Older versions check a
        // connected active NetworkInfo of type WIFI. Every other case returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(network);
                // getNetworkCapabilities may return null for a network that has just gone away,
                // which counts as no Wi-Fi.
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                }
            }
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        }
        return false;
    }

    private void networkChanged(boolean isWiFiAvailable) {
        // Duplicate events are dropped. For example, with a cached true, a second onAvailable does
        // nothing, while a cached null followed by false notifies the listener with false.
        if (Objects.equals(this.isWiFiAvailable, isWiFiAvailable)) {
            return;
        }
        this.isWiFiAvailable = isWiFiAvailable;
        listener.onWiFiStatusChanged(isWiFiAvailable);
    }

    interface Listener {
        void onWiFiStatusChanged(boolean status);
    }
}
