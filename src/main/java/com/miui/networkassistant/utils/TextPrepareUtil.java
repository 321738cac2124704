package com.miui.networkassistant.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.miui.networkassistant.R;

/**
 * Texts that the screens compose from figures.
 */
public class TextPrepareUtil {

    /**
     * "Adjusted today / yesterday / the day before yesterday at hh:mm", then "n days ago" up to a
     * week, "more than a week ago" and "more than a month ago", counted in calendar days.
     */
    public static String getPreAdjustTimeTips(Context context, long correctedTime, long now) {
        long days = Math.round((DateUtil.getDayBeginTimeMillis(now) - DateUtil.getDayBeginTimeMillis(correctedTime))
                / (24 * 3600 * 1000.0));
        String time = DateFormat.getTimeFormat(context).format(correctedTime);
        if (days <= 0) {
            return context.getString(R.string.adjust_traffic_carrier_summary_today, time);
        } else if (days == 1) {
            return context.getString(R.string.adjust_traffic_carrier_summary_yesterday, time);
        } else if (days == 2) {
            return context.getString(R.string.adjust_traffic_carrier_summary_two_day_before, time);
        } else if (days <= 7) {
            return context.getString(R.string.adjust_traffic_carrier_summary_oneweek_before, days);
        } else if (days <= 30) {
            return context.getString(R.string.adjust_traffic_carrier_summary_more_oneweek_before);
        }
        return context.getString(R.string.adjust_traffic_carrier_summary_more_onemonth_before);
    }

    /** The money the saved bytes would have cost at the price per MB of R.string.traffic_saving_price_per_mb. */
    public static float getSavedMoneyBySavingTraffic(Context context, long savedBytes) {
        float pricePerMb = Float.parseFloat(context.getString(R.string.traffic_saving_price_per_mb));
        return savedBytes / (1024f * 1024f) * pricePerMb;
    }

    /** "Saved 2.0MB, worth 0.58 yuan", as HTML with the figures in bold. */
    public static String getSavedValueStrBySavingTraffic(Context context, long savedBytes) {
        return context.getString(R.string.traffic_saving_float_layout_tips_value, FormatBytesUtil.formatBytes(savedBytes, 1),
                String.format("%.02f", getSavedMoneyBySavingTraffic(context, savedBytes)));
    }
}
