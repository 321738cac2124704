/*
 * Settings menu screen: each of two buttons opens a further screen in a new
 * UniversalFragmentActivity.
 */
package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.view.View;

import com.miui.networkassistant.R;
import com.miui.networkassistant.ui.base.BaseFragment;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;

/**
 * The settings of the operated slot's SIM: leads to the monthly package and the operator screens.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int onCreateViewLayout() {
        return R.layout.setting_fragment;
    }

    @Override
    protected void initView() {
        // The views exist here because BaseFragment calls initView from onViewCreated.
        findViewById(R.id.button_month_package).setOnClickListener(this);
        findViewById(R.id.button_operator).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other id does nothing. Both screens start without arguments, and since mActivity is
        // an activity, no new task is made.
        switch (v.getId()) {
            case R.id.button_month_package:
                UniversalFragmentActivity.startWithFragment(mActivity, MonthTrafficSettingFragment.class);
                break;
            case R.id.button_operator:
                UniversalFragmentActivity.startWithFragment(mActivity, TrafficSettingFragment.class);
                break;
        }
    }

    @Override
    protected int getTitle() {
        return R.string.settings;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        // Returns 0 and leaves the action bar as the activity set it.
        return 0;
    }
}
