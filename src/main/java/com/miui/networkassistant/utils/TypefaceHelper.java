package com.miui.networkassistant.utils;

import android.content.Context;
import android.graphics.Typeface;

/** The typefaces of the figures: the system's sans-serif, bold and regular. */
public class TypefaceHelper {

    public static Typeface getMiuiBoldTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static Typeface getMiuiRegularTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
