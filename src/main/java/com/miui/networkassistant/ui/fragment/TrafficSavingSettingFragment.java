package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.miui.networkassistant.R;
import com.miui.networkassistant.ui.base.TrafficRelatedFragment;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;

/**
 * The saving settings, opened from the saving screen's action-bar button: the saving notification
 * on or off through the manage service, and the entry to the saving whitelist.
 */
public class TrafficSavingSettingFragment extends TrafficRelatedFragment {

    private Switch mNotifySwitch;

    private final CompoundButton.OnCheckedChangeListener mOnNotifyChanged = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mTrafficManageBinder.showTrafficSavingNotify();
            } else {
                mTrafficManageBinder.hideTrafficSavingNotify();
            }
        }
    };

    @Override
    protected int onCreateViewLayout() {
        return R.layout.traffic_saving_setting;
    }

    @Override
    protected void initView() {
        mNotifySwitch = (Switch) findViewById(R.id.switch_saving_notify);
        findViewById(R.id.saving_white_list_entry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UniversalFragmentActivity.startWithFragment(mActivity, TrafficSavingWhiteListFragment.class);
            }
        });
    }

    /** The switch shows the service's choice, and is usable, once the service is bound. */
    @Override
    protected void onTrafficManageServiceConnected() {
        mNotifySwitch.setOnCheckedChangeListener(null);
        mNotifySwitch.setChecked(mTrafficManageBinder.isTrafficSavingNotifyShowing());
        mNotifySwitch.setOnCheckedChangeListener(mOnNotifyChanged);
        mNotifySwitch.setEnabled(true);
    }

    @Override
    protected int getTitle() {
        return R.string.pref_traffic_saving_title;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }
}
