/*
 * Groups integer codes for time granularity, today, yesterday and month traffic, mobile versus
 * Wi-Fi traffic and special UID values, plus day and UID limits.
 */
package com.miui.networkassistant.model;

public class DataUsageConstants {

    public static final int ONE_DAY_HOUR = 24;

    public static final int HOUR_TYPE = 0;
    public static final int DAY_TYPE = 1;
    public static final int NETWORK_TYPE = 2;

    //今日开销，昨日开销
    public static final int TODAY_TRAFFIC = 1;
    public static final int YESTERDAY_TRAFFIC = 0;

    //移动流量今日开销，昨日开销
    public static final int TODAY_MOBILE = 1;
    /**
     * Values repeat across groups: TODAY_MOBILE equals TODAY_TRAFFIC (1) and THIS_MONTH_MOBILE
     * equals THIS_MONTH_TRAFFIC (2), so codes from those groups cannot share one switch.
     */
    public static final int YESTERDAY_MOBILE = 0;

    //今日wlan，昨日wlan
    public static final int TODAY_WLAN = 4;
    public static final int YESTERDAY_WLAN = 3;

    //本月开销
    public static final int THIS_MONTH_TRAFFIC = 2;

    //本月移动开销
    public static final int THIS_MONTH_MOBILE = 2;

    //本月wlan开销
    public static final int THIS_MONTH_WLAN = 5;

    public static final int MOBILE_TRAFFIC = 0;
    public static final int WIFI_TRAFFIC = 1;
    public static final int TRAFFIC_COUNTERS = 3;

    public static final int ONE_MONTH_MAX_DAY = 31;

    /**
     * Every negative UID code lies below zero, outside the 1000..20000 range set by
     * UID_MIN_IN_THEORY and UID_MAX_IN_THEORY, so none of them can equal a UID inside that range.
     */
    public static final int UID_TOTAL_BYTES = -1;
    public static final int UID_INVALID = -2;
    public static final int UID_UNSTALLED = -4;
    public static final int UID_HOTPOT = -5;
    
    public static final int UID_SYSTEM = 1000;

    public static final int UID_MIN_IN_THEORY = 1000;

    public static final int UID_MAX_IN_THEORY = 20000;

}
