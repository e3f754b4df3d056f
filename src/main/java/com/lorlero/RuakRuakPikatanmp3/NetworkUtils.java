/*
 * Static connectivity checks: each method asks getActiveNetwork for the current NetworkInfo and
 * tests its connected state and type, using the context held by AudioApplication so that callers
 * pass none.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the system's active network through the application context. Each test is false when
 * there is no connected network.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // A connection of any other type, such as Ethernet or VPN, makes both isWifi and isMobile
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isMobile() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = AudioApplication.getContext();
        // Before the application context exists, every check reports false instead of failing.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
