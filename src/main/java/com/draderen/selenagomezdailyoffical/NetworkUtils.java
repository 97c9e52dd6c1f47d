/*
 * Reports online only when an active network exists and is connected. Having no active network
 * gives false.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the platform whether the device is online, through the application context recorded at
 * start.
 */
final class NetworkUtils {
    /**
     * Must be assigned before isOnline is first called, or the getSystemService call throws
     * NullPointerException.
     */
    static Context context;

    private NetworkUtils() {
    }

    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
