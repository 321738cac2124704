package com.miui.standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's firewall, the platform part that blocks an app's traffic on a network
 * (not rebuilt here). It only keeps the rules it is handed, by network and package, so that a run
 * can see what the app asked of the device: mobile and Wi-Fi are open unless blocked, mobile data
 * abroad is blocked unless allowed. Like the device, it forgets the rules on a reboot.
 */
public class DeviceFirewall {

    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_ROAMING = 2;

    private static DeviceFirewall sInstance = new DeviceFirewall();

    private final Map<String, Boolean> mBlocked = new HashMap<String, Boolean>();

    public static synchronized DeviceFirewall getInstance() {
        return sInstance;
    }

    /** A fresh device that holds no rules, as after a reboot. */
    public static synchronized void reboot() {
        sInstance = new DeviceFirewall();
    }

    public synchronized void setBlocked(int network, String packageName, boolean blocked) {
        mBlocked.put(network + ":" + packageName, blocked);
    }

    public synchronized boolean isBlocked(int network, String packageName) {
        Boolean blocked = mBlocked.get(network + ":" + packageName);
        return blocked != null ? blocked : network == NETWORK_ROAMING;
    }
}
