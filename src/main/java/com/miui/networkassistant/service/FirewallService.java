package com.miui.networkassistant.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.miui.networkassistant.model.FirewallRule;
import com.miui.standin.DeviceFirewall;

import java.util.Map;

/**
 * Keeps each app's firewall rules (mobile, Wi-Fi, and mobile while roaming abroad) and hands them
 * to the device firewall: each change at once, and all kept rules again when the service starts,
 * since the device forgets them on a reboot. Mobile and Wi-Fi are allowed unless restricted;
 * roaming is restricted unless the app is on the roaming whitelist (allowed).
 */
public class FirewallService extends Service {

    private static final String PREFS_NAME = "firewall_rules";

    private final FirewallBinder mBinder = new FirewallBinder();
    private SharedPreferences mRules;

    @Override
    public void onCreate() {
        super.onCreate();
        mRules = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : mRules.getAll().entrySet()) {
            String key = entry.getKey();
            int split = key.indexOf(':');
            applyToDevice(Integer.parseInt(key.substring(0, split)), key.substring(split + 1),
                    FirewallRule.valueOf((String) entry.getValue()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private FirewallRule getRule(int network, String packageName) {
        FirewallRule defaultRule = network == DeviceFirewall.NETWORK_ROAMING
                ? FirewallRule.Restrict : FirewallRule.Allow;
        return FirewallRule.valueOf(mRules.getString(network + ":" + packageName, defaultRule.name()));
    }

    private void setRule(int network, String packageName, FirewallRule rule) {
        mRules.edit().putString(network + ":" + packageName, rule.name()).commit();
        applyToDevice(network, packageName, rule);
    }

    private static void applyToDevice(int network, String packageName, FirewallRule rule) {
        DeviceFirewall.getInstance().setBlocked(network, packageName, rule == FirewallRule.Restrict);
    }

    public class FirewallBinder extends Binder {

        public FirewallRule getMobileRule(String packageName) {
            return getRule(DeviceFirewall.NETWORK_MOBILE, packageName);
        }

        public void setMobileRule(String packageName, FirewallRule rule) {
            setRule(DeviceFirewall.NETWORK_MOBILE, packageName, rule);
        }

        public FirewallRule getWifiRule(String packageName) {
            return getRule(DeviceFirewall.NETWORK_WIFI, packageName);
        }

        public void setWifiRule(String packageName, FirewallRule rule) {
            setRule(DeviceFirewall.NETWORK_WIFI, packageName, rule);
        }

        public FirewallRule getRoamingRule(String packageName) {
            return getRule(DeviceFirewall.NETWORK_ROAMING, packageName);
        }

        public void setRoamingRule(String packageName, FirewallRule rule) {
            setRule(DeviceFirewall.NETWORK_ROAMING, packageName, rule);
        }
    }
}
