/*
 * Asks ConnectivityManager for the active network through a static context, which must be set
 * before isAvailable is called.
 */
package com.velsafen.french.lessons;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService gives it the application
 * context when it is created.
 */
public class NetworkChecker {

    static Context context;

    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, as in airplane mode, gives false, and a network that is still
        // connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
