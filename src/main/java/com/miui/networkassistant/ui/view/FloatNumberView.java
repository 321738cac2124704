/*
 * Shows a number string as a row of images, one per character, each drawn from a fixed set of
 * digit and decimal-point drawables. Each setNumber call rebuilds the children from scratch, so
 * the view always matches the last string passed in.
 */
package com.miui.networkassistant.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miui.networkassistant.R;

import java.util.HashMap;
import java.util.Map;

public class FloatNumberView extends LinearLayout {

    private final int SHORT_ANIM_DURATION = 650;

    /**
     * Shared by all instances and filled once when the class loads; it maps only '.' and the
     * digits '0' to '9' to drawable resource ids.
     */
    private static Map<Character, Integer> sNumbers = new HashMap<Character, Integer>();

    /**
     * One params object is reused by every child image, and each child wraps its content.
     */
    private final LayoutParams VIEW_PARAMS = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);

    static {
        sNumbers.put('.', R.drawable.traffic_percent_money_dot);
        sNumbers.put('0', R.drawable.traffic_percent_money_0);
        sNumbers.put('1', R.drawable.traffic_percent_money_1);
        sNumbers.put('2', R.drawable.traffic_percent_money_2);
        sNumbers.put('3', R.drawable.traffic_percent_money_3);
        sNumbers.put('4', R.drawable.traffic_percent_money_4);
        sNumbers.put('5', R.drawable.traffic_percent_money_5);
        sNumbers.put('6', R.drawable.traffic_percent_money_6);
        sNumbers.put('7', R.drawable.traffic_percent_money_7);
        sNumbers.put('8', R.drawable.traffic_percent_money_8);
        sNumbers.put('9', R.drawable.traffic_percent_money_9);
    }

    public FloatNumberView(Context context) {
        this(context, null);
    }

    public FloatNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A horizontal layout keeps the glyphs in string order, left to right.
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public FloatNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setNumber(String numberStr) {
        // Removing the old children first makes each call replace the number instead of appending
        // to it.
        removeAllViews();
        int len = numberStr.length();
        for (int i = 0; i < len; i++) {
            View v = new ImageView(getContext());
            v.setLayoutParams(VIEW_PARAMS);
            addView(v);
            // The character at each position picks the drawable for that child; for example, "3.5"
            // yields three images showing 3, the dot and 5.
            Integer resid = sNumbers.get(numberStr.charAt(i));
            v.setBackgroundResource(resid);
        }
    }

    private float mOldNumber = -1;

    private int mFlipNumber = -1;

}
