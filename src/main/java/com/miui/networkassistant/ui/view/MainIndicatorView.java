/*
 * Two-slot indicator: the constructor builds one equal-width label per SIM slot, and
 * toggleIndicator renames one slot and gives only that label the activated state.
 */
package com.miui.networkassistant.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.networkassistant.R;

/**
 * The dual-SIM indicator above the main pager: one label per slot, the current slot marked.
 */
public class MainIndicatorView extends LinearLayout {
    private final TextView[] mSlotViews = new TextView[2];

    public MainIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < mSlotViews.length; i++) {
            TextView slotView = new TextView(context);
            slotView.setGravity(Gravity.CENTER);
            // setPadding takes pixels, so this spacing does not scale with screen density.
            slotView.setPadding(0, 16, 0, 16);
            slotView.setTextColor(Color.WHITE);
            slotView.setBackgroundResource(R.drawable.main_indicator_bg);
            slotView.setText(i == 0 ? R.string.sim1 : R.string.sim2);
            // Width 0 with weight 1 splits the row evenly between the two labels.
            addView(slotView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            mSlotViews[i] = slotView;
        }
    }

    /** Names the slot and marks it as the current one. */
    public void toggleIndicator(int slotNum, String simName) {
        // slotNum must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException. The other
        // slot keeps its last text.
        mSlotViews[slotNum].setText(simName);
        for (int i = 0; i < mSlotViews.length; i++) {
            mSlotViews[i].setActivated(i == slotNum);
        }
    }
}
