package com.miui.networkassistant.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tab of the main screen's toolbar: its label, with a background that tells enabled, pressed and
 * disabled apart (the MainToolbarItem style).
 */
public class MainToolbarItemView extends TextView {

    public MainToolbarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
