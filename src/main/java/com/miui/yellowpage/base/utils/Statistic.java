/*
 * Sends analytics events through a shared `Statistic` instance. Each log call opens an analytics
 * session, tracks one event whose name is built from its arguments, and ends the session. The
 * nested interfaces hold the string keys and values callers pass in.
 */
package com.miui.yellowpage.base.utils;

import android.content.Context;

import java.util.Map;

import miui.analytics.XiaomiAnalytics;

public class Statistic {

    public static Statistic sInstance;

    /**
     * Created lazily on first call. The method is synchronized so that concurrent first calls get
     * the same instance.
     */
    public static synchronized Statistic getInstance() {
        if (sInstance == null) {
            sInstance = new Statistic();
        }
        return sInstance;
    }

    public interface Event {
        String SOURCE = "source";
        String DETAIL = "detail";
        String TYPE_FAIL = "fail";
        String TYPE_CLICK = "click";
        String TYPE_VIEW = "view";
    }

    public interface Detail {
        String RECHARGE = "recharge";
        String EXPRESS_INQUIRY = "express_inquiry";
        String HOT_CAT_ID = "hotCatId";
        String SOURCE_FLOW_OF_PACKAGES = "flow_of_packages";
    }

    /**
     * Tracks the event under the name "event_source"; for example, "click" and "recharge" give
     * "click_recharge".
     */
    public void logEvent(Context context, String event, String source, Map<String, String> params) {
        XiaomiAnalytics analytics = XiaomiAnalytics.getInstance();
        analytics.startSession(context);
        analytics.trackEvent(String.format("%s_%s", event, source), params);
        analytics.endSession();
    }

    /**
     * Adds a "source_" prefix; for example, "view" and "flow_of_packages" give
     * "source_view_flow_of_packages".
     */
    public void logSourceEvent(Context context, String type, String source,
            Map<String, String> params) {
        XiaomiAnalytics analytics = XiaomiAnalytics.getInstance();
        analytics.startSession(context);
        analytics.trackEvent(String.format("source_%s_%s", type, source), params);
        analytics.endSession();
    }
}
