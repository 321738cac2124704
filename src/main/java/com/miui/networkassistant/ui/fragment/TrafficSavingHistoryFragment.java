package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.traffic.saving.TrafficSavingHelper;
import com.miui.networkassistant.ui.base.TrafficRelatedFragment;
import com.miui.networkassistant.ui.view.FloatNumberView;
import com.miui.networkassistant.utils.TextPrepareUtil;

import java.util.Locale;

/**
 * The saving history, opened from the saving screen's month header: all the traffic saved so
 * far, the saved share of all traffic and the money it stands for, from the partner's traffic
 * service through the manage service.
 */
public class TrafficSavingHistoryFragment extends TrafficRelatedFragment {

    private TextView mTrafficValue;
    private TextView mTrafficUnit;
    private FloatNumberView mRateView;
    private FloatNumberView mMoneyView;

    @Override
    protected int onCreateViewLayout() {
        return R.layout.traffic_saving_history;
    }

    @Override
    protected void initView() {
        mTrafficValue = (TextView) findViewById(R.id.text_history_traffic_value);
        mTrafficUnit = (TextView) findViewById(R.id.text_history_traffic_unit);
        mRateView = (FloatNumberView) findViewById(R.id.history_rate);
        mMoneyView = (FloatNumberView) findViewById(R.id.history_money);
    }

    @Override
    protected int getTitle() {
        return R.string.traffic_saving_history_title;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }

    @Override
    protected void onTrafficManageServiceConnected() {
        long[] savingAndUsed = mTrafficManageBinder.getSavingAndUsedTraffic(0, System.currentTimeMillis());
        String[] saved = TrafficSavingHelper.getTrafficStrSplited(savingAndUsed[0]);
        mTrafficValue.setText(saved[0]);
        mTrafficUnit.setText(saved[1]);
        // The same rate as the saving screen's: the saved share of saved plus used, 0 if nothing was used.
        float rate = savingAndUsed[1] == 0 ? 0 : savingAndUsed[0] * 100f / (savingAndUsed[0] + savingAndUsed[1]);
        mRateView.setNumber(String.format(Locale.US, "%.02f", rate));
        mMoneyView.setNumber(String.format(Locale.US, "%.02f",
                TextPrepareUtil.getSavedMoneyBySavingTraffic(mAppContext, savingAndUsed[0])));
    }
}
