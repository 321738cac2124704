package com.miui.networkassistant.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** Device flags from Build.DEVICE. */
public class DeviceUtil {
    public static final boolean IS_HONGMI_TWO_A_CDMA = "hm2a_cdma".equals(Build.DEVICE);
    /** Dual-SIM devices: two slots, each with its own figures. */
    public static final boolean IS_HONGMI = Build.DEVICE.startsWith("hm");
    public static final boolean IS_NEXUS_5 = "hammerhead".equals(Build.DEVICE);
    public static final boolean IS_GALAXYS_NEXUS = "maguro".equals(Build.DEVICE) || "toro".equals(Build.DEVICE);
    public static final boolean IS_DATAUSAGE_PURCHASE_ENABLED = true;

    /** The user turned off sending usage logs (secure setting upload_log, 1 by default). */
    public static boolean isUploadLogDisabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "upload_log", 1) == 0;
    }
}
