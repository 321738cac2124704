package com.miui.networkassistant.utils;

/** Byte counts as text for people. */
public class FormatBytesUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** The count in the largest unit that keeps it at 1 or more, e.g. 1536 and 1 give "1.5KB". */
    public static String formatBytes(long bytes, int decimals) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%." + decimals + "f%s", value, UNITS[unit]);
    }
}
