package com.miui.networkassistant.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * Returns Diconnected when there is no active network, when it is not yet connected, or when
     * its type is neither Wi-Fi nor one of the listed mobile types.
     */
    public static NetworkState getCurrentNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // Type 1 is Wi-Fi; 0 and 2-5 are the mobile network types.
            switch (info.getType()) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                    return NetworkState.MobileConnected;
                case 1:
                    return NetworkState.WifiConnected;
            }
        }
        return NetworkState.Diconnected;
    }

    public enum NetworkState {
        Inited,
        Diconnected,
        WifiConnected,
        MobileConnected
    }
}
