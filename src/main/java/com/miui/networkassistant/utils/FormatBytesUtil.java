package com.miui.networkassistant.utils;

import java.util.Locale;

/**
 * Traffic amounts as text: bytes in the largest unit (B, KB, MB, GB, TB) that keeps the number at 1
 * or more, with the given count of decimals.
 */
public class FormatBytesUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String formatBytes(long bytes, int decimals) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%." + (unit == 0 ? 0 : decimals) + "f %s", value, UNITS[unit]);
    }
}
