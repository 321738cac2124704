package com.miui.networkassistant.traffic.purchase;

import android.content.Context;
import android.content.pm.PackageManager;

/** Tells which partner features this device offers. */
public class CooperationManager {

    /** The partner app whose saving and traffic services traffic saving runs on. */
    private static final String TRAFFIC_SAVING_PACKAGE = "com.trafficctr.miui";

    public static boolean isTrafficSavingEnable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TRAFFIC_SAVING_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
