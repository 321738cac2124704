package com.miui.networkassistant.traffic.saving;

import android.content.Context;
import android.os.RemoteException;

import com.miui.networkassistant.utils.AnalyticsUtil;
import com.miui.networkassistant.utils.DateUtil;
import com.opera.max.sdk.traffic.ITrafficService;

import java.util.HashMap;
import java.util.Map;

/** Reads the saving figures from the partner app's traffic service. */
public class TrafficSavingHelper {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    public static long getSavingTraffic(ITrafficService service, long start, long end) {
        return getSavingAndUsedTraffic(service, start, end)[0];
    }

    /** {saved, used} bytes over [start, end); zeros when the service is missing or fails. */
    public static long[] getSavingAndUsedTraffic(ITrafficService service, long start, long end) {
        long[] traffic = new long[2];
        if (service != null) {
            try {
                traffic[0] = service.getSavingTraffic(start, end);
                traffic[1] = service.getUsedTraffic(start, end);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return traffic;
    }

    /** The number and its unit apart, e.g. 1536 bytes give {"1.50", "KB"}. */
    public static String[] getTrafficStrSplited(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new String[] {
                unit == 0 ? String.valueOf(bytes) : String.format("%.2f", value), UNITS[unit]
        };
    }

    /** Tracks yesterday's saved bytes by app, those that saved any, as one analytics event. */
    public static void trackDailySavingApp(Context context, ITrafficService service) {
        if (service == null) {
            return;
        }
        try {
            Map<String, Long> apps = service.getAppSavingTraffic(DateUtil.getYesterdayTimeMillis(),
                    DateUtil.getTodayTimeMillis());
            Map<String, String> params = new HashMap<String, String>();
            for (Map.Entry<String, Long> app : apps.entrySet()) {
                if (app.getValue() > 0) {
                    params.put(app.getKey(), String.valueOf(app.getValue()));
                }
            }
            if (!params.isEmpty()) {
                AnalyticsUtil.track(context, "traffic_saving_daily_app", params);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
