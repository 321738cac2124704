package com.miui.networkassistant.utils;

import java.util.Calendar;

/** The period boundaries of the traffic figures, in local time. */
public class DateUtil {

    public static long getNowTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long getTodayTimeMillis() {
        return midnight(getNowTimeMillis(), 0).getTimeInMillis();
    }

    public static long getYesterdayTimeMillis() {
        return midnight(getNowTimeMillis(), -1).getTimeInMillis();
    }

    /**
     * Start of the monthly cycle that begins on day beginDay (cut to the month's length): this
     * month's if that day has come, else the previous month's.
     */
    public static long getThisMonthBeginTimeMillis(int beginDay) {
        Calendar calendar = midnight(getNowTimeMillis(), 0);
        if (calendar.get(Calendar.DAY_OF_MONTH) < Math.min(beginDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(beginDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return calendar.getTimeInMillis();
    }

    /** Midnight that begins the day of the given time. */
    public static long getDayBeginTimeMillis(long time) {
        return midnight(time, 0).getTimeInMillis();
    }

    private static Calendar midnight(long time, int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar;
    }
}
