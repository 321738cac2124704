package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.view.View;
import android.widget.EditText;

import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.ui.base.BaseFragment;

/**
 * Sets the monthly package of the operated slot's SIM: total, warning level and leisure package
 * (0 for none). Nothing is stored unless every field holds a number in its range.
 */
public class MonthTrafficSettingFragment extends BaseFragment implements View.OnClickListener {

    static final long MEGA = 1024 * 1024;
    /** The largest amount in MB that the setting screens take (1 TB). */
    static final long MAX_MEGA = 1024 * 1024;

    private SimUserInfo mSimUserInfo;
    private EditText mTotalEdit;
    private EditText mWarningEdit;
    private EditText mLeisureEdit;

    @Override
    protected int onCreateViewLayout() {
        return R.layout.month_traffic_setting_fragment;
    }

    @Override
    protected void initView() {
        mSimUserInfo = SimUserInfo.getInstance(mAppContext, Sim.getCurrentOptSlotNum());
        mTotalEdit = (EditText) findViewById(R.id.edit_total_package);
        mWarningEdit = (EditText) findViewById(R.id.edit_warning_level);
        mLeisureEdit = (EditText) findViewById(R.id.edit_leisure_package);
        if (mSimUserInfo.isTotalDataUsageSetted()) {
            mTotalEdit.setText(String.valueOf(mSimUserInfo.getDataUsageTotal() / MEGA));
        }
        mWarningEdit.setText(String.valueOf(Math.round(mSimUserInfo.getDataUsageWarning() * 100)));
        mLeisureEdit.setText(String.valueOf(mSimUserInfo.isLeisureDataUsageEffective()
                ? mSimUserInfo.getLeisureDataUsageTotal() / MEGA : 0));
        findViewById(R.id.button_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        long total = readNumber(mTotalEdit, 1, MAX_MEGA);
        long warning = readNumber(mWarningEdit, 1, 100);
        long leisure = readNumber(mLeisureEdit, 0, MAX_MEGA);
        if (total < 0 || warning < 0 || leisure < 0) {
            return;
        }
        mSimUserInfo.setDataUsageTotal(total * MEGA);
        mSimUserInfo.setDataUsageWarning(warning / 100f);
        mSimUserInfo.setLeisureDataUsageTotal(leisure * MEGA);
        mSimUserInfo.setLeisureDataUsageOn(leisure > 0);
        mActivity.finish();
    }

    /** The field's number, or -1 with an error shown on the field when it is empty or out of range. */
    static long readNumber(EditText edit, long min, long max) {
        long value = -1;
        try {
            value = Long.parseLong(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            // empty or too long: refused below
        }
        if (value < min || value > max) {
            edit.setError(edit.getContext().getString(R.string.setting_value_out_of_range, min, max));
            return -1;
        }
        return value;
    }

    @Override
    protected int getTitle() {
        return R.string.per_month_pkg_traffic_settings;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }
}
