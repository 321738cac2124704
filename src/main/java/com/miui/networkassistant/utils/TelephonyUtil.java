/*
 * Reads the airplane mode global setting, taking 0 (off) when it is unset, and reads the device
 * IMEI from the telephony service.
 */
package com.miui.networkassistant.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class TelephonyUtil {

    public static boolean isAirModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static String getIMEI(Context context) {
        return context.getSystemService(TelephonyManager.class).getImei();
    }
}
