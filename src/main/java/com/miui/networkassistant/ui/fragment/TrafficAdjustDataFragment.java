package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.view.View;
import android.widget.EditText;

import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.ui.base.TrafficRelatedFragment;

/**
 * Sets this month's used amount of the operated slot's SIM by hand, through the manage service's
 * manual correction. The entry is taken only once the service is connected.
 */
public class TrafficAdjustDataFragment extends TrafficRelatedFragment implements View.OnClickListener {

    private EditText mUsedEdit;

    @Override
    protected int onCreateViewLayout() {
        return R.layout.traffic_adjust_data_fragment;
    }

    @Override
    protected void initView() {
        mUsedEdit = (EditText) findViewById(R.id.edit_used);
        findViewById(R.id.button_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        long used = MonthTrafficSettingFragment.readNumber(mUsedEdit, 0, MonthTrafficSettingFragment.MAX_MEGA);
        if (used < 0 || !mServiceConnected) {
            return;
        }
        mTrafficManageBinder.manualCorrectNormalDataUsage(used * MonthTrafficSettingFragment.MEGA,
                Sim.getCurrentOptSlotNum());
        mActivity.finish();
    }

    @Override
    protected int getTitle() {
        return R.string.adjust_traffic_data;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }
}
