/*
 * Every named helper sends one fixed event name through the one-argument track to the
 * three-argument track, which drives the shared analytics instance. No state is kept between
 * calls.
 */
package com.miui.networkassistant.utils;

import android.content.Context;

import java.util.Map;

import miui.analytics.XiaomiAnalytics;

/**
 * The app's analytics events, each tracked in its own session.
 */
public class AnalyticsUtil {

    public static void track(Context context, String event) {
        track(context, event, null);
    }

    /**
     * params may be null, which is what the one-argument overload passes.
     */
    public static void track(Context context, String event, Map<String, String> params) {
        XiaomiAnalytics analytics = XiaomiAnalytics.getInstance();
        // The session is opened before trackEvent and closed right after it, so each event pays
        // for a full session round of its own.
        analytics.startSession(context);
        analytics.trackEvent(event, params);
        analytics.endSession();
    }

    public static void trackActiveNetworkAssistant(Context context) {
        track(context, "active_network_assistant");
    }

    public static void trackDataUsageCorrectClicked(Context context) {
        track(context, "datausage_correct_clicked");
    }

    public static void trackDataUsageFirewallClicked(Context context) {
        track(context, "datausage_firewall_clicked");
    }

    public static void trackDataUsageStatisticClicked(Context context) {
        track(context, "datausage_statistic_clicked");
    }

    public static void trackDataUsageSavingShow(Context context) {
        track(context, "datausage_saving_show");
    }

    public static void trackDataUsageSavingClicked(Context context) {
        track(context, "datausage_saving_clicked");
    }

    public static void trackDataUsagePurchaseShow(Context context) {
        track(context, "datausage_purchase_show");
    }

    public static void trackDataUsagePurchaseClicked(Context context) {
        track(context, "datausage_purchase_clicked");
    }
}
