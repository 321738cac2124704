/*
 * Shows and stores the SIM's operator as the position of a radio button within its group. initView
 * checks the button at the stored index, and save writes the index of the checked button and
 * closes the screen.
 */
package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.ui.base.BaseFragment;

/**
 * Sets the operator of the operated slot's SIM: the position of the chosen button (0 China
 * Mobile, 1 China Unicom, 2 China Telecom), which the correction sends to the flow-query server.
 */
public class TrafficSettingFragment extends BaseFragment implements View.OnClickListener {

    private SimUserInfo mSimUserInfo;
    private RadioGroup mOperatorGroup;

    @Override
    protected int onCreateViewLayout() {
        return R.layout.traffic_setting_fragment;
    }

    @Override
    protected void initView() {
        mSimUserInfo = SimUserInfo.getInstance(mAppContext, Sim.getCurrentOptSlotNum());
        mOperatorGroup = (RadioGroup) findViewById(R.id.group_operator);
        int operator = mSimUserInfo.getOperator();
        // A stored index outside the group's children, for example -1 or 3 with three buttons,
        // leaves no button checked.
        if (operator >= 0 && operator < mOperatorGroup.getChildCount()) {
            mOperatorGroup.check(mOperatorGroup.getChildAt(operator).getId());
        }
        findViewById(R.id.button_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int checkedId = mOperatorGroup.getCheckedRadioButtonId();
        // With nothing checked, a toast asks for a choice and the screen stays open with nothing
        // saved.
        if (checkedId == View.NO_ID) {
            Toast.makeText(mActivity, R.string.setting_operator_not_chosen, Toast.LENGTH_SHORT).show();
            return;
        }
        // The index is the button's place among the group's children, so the third button stores
        // 2; the buttons must be direct children of the group.
        mSimUserInfo.setOperator(mOperatorGroup.indexOfChild(mOperatorGroup.findViewById(checkedId)));
        mActivity.finish();
    }

    @Override
    protected int getTitle() {
        return R.string.traffic_setting_fragment_operator;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }
}
