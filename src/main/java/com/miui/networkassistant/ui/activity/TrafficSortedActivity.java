package com.miui.networkassistant.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.base.ui.BaseActivity;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.model.DataUsageConstants;
import com.miui.networkassistant.service.ts.TrafficStatisticService;
import com.miui.networkassistant.traffic.statistic.TotalTrafficComparator;
import com.miui.networkassistant.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Usage ranking: the apps with this month's mobile (operated slot) plus Wi-Fi traffic, largest
 * first, refreshed whenever TrafficStatisticService refreshes.
 */
public class TrafficSortedActivity extends BaseActivity {
    private final int mSlotNum = DeviceUtil.IS_HONGMI ? Sim.getCurrentOptSlotNum() : 0;
    private TrafficStatisticService mService;
    private ArrayAdapter<AppInfo> mAdapter;

    private final TrafficStatisticService.TrafficStatisticListener mListener = new TrafficStatisticService.TrafficStatisticListener() {
        @Override
        public void onAppTrafficStatisticUpdated() {
            // Copied on the service's thread, before its next refresh clears the list.
            final ArrayList<AppInfo> apps = new ArrayList<AppInfo>(mService.getNonSystemAppsListLocked());
            Collections.sort(apps, new TotalTrafficComparator(DataUsageConstants.THIS_MONTH_TRAFFIC));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.clear();
                    mAdapter.addAll(apps);
                }
            });
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((TrafficStatisticService.TrafficStatisticIBinder) service).getService();
            mService.registerLisener(mListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected int onCreateContentView() {
        return R.layout.activity_traffic_sorted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_toolbar_statistic);
        mAdapter = new ArrayAdapter<AppInfo>(this, R.layout.traffic_sorted_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.traffic_sorted_item, parent, false);
                AppInfo app = getItem(position);
                int month = DataUsageConstants.THIS_MONTH_TRAFFIC;
                ((TextView) view.findViewById(R.id.app_name)).setText(app.lable);
                ((TextView) view.findViewById(R.id.app_traffic)).setText(Formatter.formatFileSize(mContext,
                        app.mMobiles[mSlotNum].mTotalBytes[month] + app.mWifi.mTotalBytes[month]));
                return view;
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(mAdapter);
        bindService(new Intent(this, TrafficStatisticService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            mService.unRegisterLisener(mListener);
        }
        unbindService(mConnection);
        super.onDestroy();
    }
}
