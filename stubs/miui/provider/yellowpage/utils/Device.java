package miui.provider.yellowpage.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/** Stand-in for the yellow page framework library's device info: the IMEI, "" when none can be read. */
public class Device {
    public static String getIMEI(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
