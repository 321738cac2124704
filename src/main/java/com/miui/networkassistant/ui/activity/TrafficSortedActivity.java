/*
 * Ranks apps for the operated slot in one of two modes, fixed in onCreate by the
 * show_traffic_saving extra. In the plain mode it binds TrafficStatisticService at once. In the
 * saving mode it first binds the partner's traffic service, reads this month's saved bytes per
 * package into mSavedTraffic, and only then binds the statistics service. Each statistics update
 * hands over the non-system apps; the listener filters and sorts them, then refills the adapter on
 * the UI thread. Each row shows either the saved bytes or this month's mobile plus Wi-Fi bytes,
 * chosen by the same mode flag.
 */
package com.miui.networkassistant.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.base.ui.BaseActivity;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.dual.SimCardHelper;
import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.model.DataUsageConstants;
import com.miui.networkassistant.service.ts.TrafficStatisticService;
import com.miui.networkassistant.traffic.statistic.TotalTrafficComparator;
import com.miui.networkassistant.utils.DateUtil;
import com.miui.networkassistant.utils.DeviceUtil;
import com.opera.max.sdk.traffic.ITrafficService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Usage ranking: the apps with this month's mobile (operated slot) plus Wi-Fi traffic, largest
 * first, refreshed whenever TrafficStatisticService refreshes. With the extra show_traffic_saving
 * (from the saving screen) it is the saving view: the apps by the traffic saved for the operated
 * slot's SIM this month, from the partner's traffic service.
 */
public class TrafficSortedActivity extends BaseActivity {
    /**
     * On HONGMI devices this is the operated slot, otherwise slot 0. It indexes the per-slot
     * mobile bytes and picks the IMSI for the saving query.
     */
    private final int mSlotNum = DeviceUtil.IS_HONGMI ? Sim.getCurrentOptSlotNum() : 0;
    private TrafficStatisticService mService;
    private ArrayAdapter<AppInfo> mAdapter;
    private boolean mShowSaving;
    /**
     * Lets onDestroy unbind only a binding that was made. In the saving mode it stays false until
     * the saved figures have been read.
     */
    private boolean mStatisticBound;
    /**
     * Package name to saved bytes. It is empty until the saving service answers.
     */
    private Map<String, Long> mSavedTraffic = new HashMap<String, Long>();

    private final Comparator<AppInfo> mSavedComparator = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            // rhs comes first, which gives descending order. Example: with apps saving 100 and
            // 300, compare(app100, app300) is Long.compare(300, 100) > 0, so the 300 app sorts
            // first.
            return Long.compare(getSaved(rhs), getSaved(lhs));
        }
    };

    private final TrafficStatisticService.TrafficStatisticListener mListener = new TrafficStatisticService.TrafficStatisticListener() {
        @Override
        public void onAppTrafficStatisticUpdated() {
            final ArrayList<AppInfo> apps = mService.getNonSystemAppsListLocked();
            if (mShowSaving) {
                // only the apps that saved, largest saving first
                for (Iterator<AppInfo> it = apps.iterator(); it.hasNext();) {
                    // A package missing from mSavedTraffic counts as 0, so apps the saving service
                    // did not report are dropped.
                    if (getSaved(it.next()) == 0) {
                        it.remove();
                    }
                }
                Collections.sort(apps, mSavedComparator);
            } else {
                Collections.sort(apps, new TotalTrafficComparator(DataUsageConstants.THIS_MONTH_TRAFFIC));
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears and refills on the UI thread, replacing the previous ranking.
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
            // Rows appear only when the service reports its next statistics update.
            mService.registerLisener(mListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /** The saved figures are read first; the apps then come ranked by them from the statistics. */
    private final ServiceConnection mSavingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ITrafficService trafficService = ITrafficService.Stub.asInterface(service);
            try {
                // The service answers for whichever IMSI is set on it, so it is pointed at the
                // operated slot's SIM for this read.
                trafficService.setImsi(SimCardHelper.getInstance(mContext).getSimImsi(mSlotNum));
                mSavedTraffic = trafficService.getAppSavingTraffic(DateUtil.getThisMonthBeginTimeMillis(1),
                        System.currentTimeMillis());
                // the rest of the app reads the data SIM's figures
                trafficService.setImsi(SimCardHelper.getInstance(mContext).getSimImsi(Sim.getCurrentActiveSlotNum()));
            } catch (RemoteException e) {
                // After a failure mSavedTraffic keeps what was read before it, empty at first. The
                // statistics are still bound, so the saving view then shows only apps with a
                // recorded saving.
                e.printStackTrace();
            }
            // Bound here rather than in onCreate, so the first ranking already has the saved
            // figures for its filter and sort.
            bindStatisticService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private long getSaved(AppInfo app) {
        Long saved = mSavedTraffic.get(app.packageName);
        // A missing entry reads as 0, matching the filter in the listener.
        return saved == null ? 0 : saved;
    }

    private void bindStatisticService() {
        mStatisticBound = bindService(new Intent(this, TrafficStatisticService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected int onCreateContentView() {
        return R.layout.activity_traffic_sorted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowSaving = getIntent().getBooleanExtra("show_traffic_saving", false);
        setTitle(mShowSaving ? R.string.traffic_saving_button_sorted : R.string.main_toolbar_statistic);
        mAdapter = new ArrayAdapter<AppInfo>(this, R.layout.traffic_sorted_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.traffic_sorted_item, parent, false);
                AppInfo app = getItem(position);
                // Index of this month in the per-period byte arrays. The plain row shows mobile
                // plus Wi-Fi for that index, e.g. 3 MB and 2 MB show 5 MB.
                int month = DataUsageConstants.THIS_MONTH_TRAFFIC;
                ((TextView) view.findViewById(R.id.app_name)).setText(app.lable);
                ((TextView) view.findViewById(R.id.app_traffic)).setText(Formatter.formatFileSize(mContext, mShowSaving
                        ? getSaved(app) : app.mMobiles[mSlotNum].mTotalBytes[month] + app.mWifi.mTotalBytes[month]));
                return view;
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(mAdapter);
        if (mShowSaving) {
            // An explicit component in the partner package; the binding fails if that package is
            // absent.
            Intent intent = new Intent("com.opera.max.sdk.traffic.TrafficService");
            intent.setClassName("com.trafficctr.miui", "com.opera.max.sdk.traffic.TrafficService");
            bindService(intent, mSavingConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindStatisticService();
        }
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            // Stops statistics callbacks before unbinding, so the listener does not run against a
            // destroyed activity.
            mService.unRegisterLisener(mListener);
        }
        // the saving view binds the statistics only once the saved figures are read
        if (mStatisticBound) {
            unbindService(mConnection);
        }
        if (mShowSaving) {
            unbindService(mSavingConnection);
        }
        super.onDestroy();
    }
}
