/*
 * Static connectivity checks, both built on getActiveNetworkInfo. Each call asks
 * ConnectivityManager afresh, and nothing is cached between calls.
 */
package com.mivorio.dev137436.app236898;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network as the system's ConnectivityManager reports it.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // A network that exists but is still connecting or is suspended counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Mobile, ethernet and other network types answer false even when they are connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // The callers pass no Context, so the one of the running application is taken from the
        // framework's ActivityThread.
        Context context = ActivityThread.currentApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when there is no default network, and both callers turn that into
        // false.
        return connectivityManager.getActiveNetworkInfo();
    }
}
