package com.miui.networkassistant.base.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** An activity that shows the layout that onCreateContentView names and lets a subclass dress its action bar. */
public abstract class BaseActivity extends Activity {
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(onCreateContentView());
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            onCustomizeActionBar(actionBar);
        }
    }

    protected abstract int onCreateContentView();

    protected void onCustomizeActionBar(ActionBar actionBar) {
    }
}
