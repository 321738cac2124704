/*
 * Maps the active connection, as ConnectivityManager reports it, to a NetworkState value: Wi-Fi,
 * mobile, or disconnected.
 */
package com.miui.networkassistant.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static NetworkState getCurrentNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network, or one that exists but isn't connected, falls through to
        // Diconnected.
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                // All five mobile variants, including MMS, SUPL, DUN and HIPRI, collapse to one
                // mobile state.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    return NetworkState.MobileConnected;
                case ConnectivityManager.TYPE_WIFI:
                    return NetworkState.WifiConnected;
            }
        }
        // Also reached by a connected network of any type not listed above.
        return NetworkState.Diconnected;
    }

    public enum NetworkState {
        Inited,
        Diconnected,
        WifiConnected,
        MobileConnected
    }
}
