/*
 * Manages which apps may use the network while roaming internationally. The fragment binds
 * FirewallService and registers with MonitorCenter. When the binder arrives (via handler message
 * 0) or the app list updates (via runOnUiThread), applyData sorts each app into the whitelist or
 * the non-whitelist by its roaming rule. The list shows whitelisted apps, and tapping one sets it
 * to Restrict. The add button opens AppSelectionFragment with the non-whitelisted apps, and the
 * picks it returns are set to Allow. applyData needs both the binder and the app list, so
 * whichever arrives second fills the screen.
 */
package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.model.FirewallRule;
import com.miui.networkassistant.monitor.MonitorCenter;
import com.miui.networkassistant.service.FirewallService;
import com.miui.networkassistant.ui.adapter.AppSelectionListAdapter;
import com.miui.networkassistant.ui.base.ListFragment;
import com.miui.networkassistant.utils.NotificationUtil;
import com.miui.networkassistant.R;

import java.util.ArrayList;

/**
 * Description: International roaming net access whitelist.
 * 国际漫游白名单
 */
public class InternationalRoamingWhiteListFragment extends ListFragment {
    private String TAG = "InternationalRoamingWhiteListFragment";
    private TextView mNoSavingCountTextView;
    private Button mAddAppButton;
    private AppSelectionListAdapter mAdapter;

    private MonitorCenter mMonitorCenter;
    /**
     * A snapshot from MonitorCenter that stays null until the first update callback.
     */
    private ArrayList<AppInfo> mAllNetworkAccessedApps;
    /**
     * Together with mNoWhiteListApps this partitions the apps. Only this list feeds the adapter.
     */
    private ArrayList<AppInfo> mWhiteListApps;
    private ArrayList<AppInfo> mNoWhiteListApps;
    private FirewallService.FirewallBinder mFirewallBinder;

    private AppSelectionListAdapter.OnAppSelectionAdapterListener mOnAppRemovedListener =
            new AppSelectionListAdapter.OnAppSelectionAdapterListener() {

        @Override
        public void onAppSelected(View v, AppInfo appinfo,
                int position) {
            // In this screen a tap on an item means removal from the whitelist, followed by a
            // count refresh.
            setWhiteList(appinfo,false);
            refreshCount();
        }

    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.data_usage_management_add_app:
                    AppSelectionFragment.startInActivity(mActivity,
                            mAppSelectionListener);
                    break;
            default:
                break;
            }
        }
    };

    /**
     * This listener is handed to AppSelectionFragment, which keeps it in its static map and calls
     * it back.
     */
    private AppSelectionFragment.AppSelectionListener mAppSelectionListener =
            new AppSelectionFragment.AppSelectionListener() {

        @Override
        public void onResult(ArrayList<AppInfo> appinfos) {
            // AppSelectionFragment reports on every pause, so an empty or null result is ignored
            // and a visit with no taps changes nothing.
            if (appinfos != null && appinfos.size() > 0) {
                for (AppInfo appinfo : appinfos) {
                    setWhiteList(appinfo, true);
                }
                mAdapter.clearSelected();
                refreshCount();
            }

        }

        @Override
        public ArrayList<AppInfo> onLoadApps() {
            // The selection screen receives the mNoWhiteListApps field itself.
            return mNoWhiteListApps;
        }

        @Override
        public void onAppSelected(AppInfo appinfo) {
        }
    };

    private MonitorCenter.MonitorCenterListener mMonitorCenterListener =
            new MonitorCenter.MonitorCenterListener() {
        // The app list is read here, while applyData is posted with runOnUiThread so the adapter
        // and views are touched on the UI thread.
        public void onAppListUpdated() {
            mAllNetworkAccessedApps = mMonitorCenter
                    .getNetworkAccessedAppList();
            // If the activity is gone, the update is dropped. A later binder connection can still
            // fill the list.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        applyData();
                    }
                });
            }
        };
    };

    /**
     * Message 0 is the only one handled. It is sent on service connection and runs applyData on
     * this handler's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    applyData();
                    break;

                default:
                    break;
            }
        }
    };

    private ServiceConnection mConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mFirewallBinder = ((FirewallService.FirewallBinder) service);
            // The binder is stored before the message is sent, so applyData sees it when it runs.
            mHandler.sendEmptyMessage(0);
        }

        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, applyData does nothing, and setWhiteList's firewall calls fall
            // into its catch block.
            mFirewallBinder = null;

        }
    };

    @Override
    protected ListAdapter onCreateListAdapter() {
        // The adapter starts empty; applyData later supplies mWhiteListApps.
        mAdapter = new AppSelectionListAdapter(mActivity, null,
                R.drawable.custom_list_item_button_default,
                R.drawable.custom_list_item_button_pressed);
        mAdapter.setOnSelectionListener(mOnAppRemovedListener);
        mWhiteListApps = new ArrayList<AppInfo>();
        mNoWhiteListApps = new ArrayList<AppInfo>();
        return mAdapter;
    }

    @Override
    protected View onCreateHeaderView(LayoutInflater inflater,
            ViewGroup headerLayout) {
        return inflater.inflate(R.layout.roaming_white_list_header,
                headerLayout, false);
    }

    @Override
    protected View onCreateFooterView(LayoutInflater inflater,
            ViewGroup footerLayout) {
        return inflater.inflate(R.layout.roaming_white_list_footer,
                footerLayout, false);
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }

    @Override
    protected int getTitle() {
        return R.string.roaming_white_list_title;
    }

    @Override
    protected void initView() {
        // 进入白名单界面时取消漫游白名单通知
        NotificationUtil.cancelRoamingWhitelistNotify(mAppContext);
        
        
        // These views come from the header and footer inflated above, so they are looked up after
        // list creation.
        mNoSavingCountTextView = (TextView) findViewById(R.id.no_saving_app_count);
        mAddAppButton = (Button) findViewById(R.id.data_usage_management_add_app);
        mAddAppButton.setOnClickListener(mOnClickListener);
        setEmptyText(R.string.list_empty_text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration and binding happen here and are undone in onDestroy.
        registerMonitorCenter();
        mActivity.bindService(new Intent(mActivity, FirewallService.class),
                mConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterMonitorCenter();
        unBindService();
    }

    private void unBindService() {
        // mConn is cleared after unbinding, so a second call skips the unbind.
        if (mConn != null) {
            mActivity.unbindService(mConn);
            mConn = null;
        }
    }

    private void registerMonitorCenter() {
        mMonitorCenter = MonitorCenter.getInstance(mAppContext);
        mMonitorCenter.registerLisener(mMonitorCenterListener);
    }

    private void unRegisterMonitorCenter() {
        if (mMonitorCenter != null) {
            mMonitorCenter.unRegisterLisener(mMonitorCenterListener);
        }
    }

    private void setWhiteList(AppInfo appInfo, boolean isInWhiteList) {
        if (isInWhiteList) {
            // The contains checks keep the partition free of duplicates. For example, re-adding an
            // app that is already whitelisted leaves both lists unchanged.
            if (!mWhiteListApps.contains(appInfo)) {
                mWhiteListApps.add(appInfo);
                mNoWhiteListApps.remove(appInfo);
            }
        } else {
            if (!mNoWhiteListApps.contains(appInfo)) {
                mWhiteListApps.remove(appInfo);
                mNoWhiteListApps.add(appInfo);
            }
        }
        // The firewall rule is sent even when the lists did not change. Any exception is printed
        // and swallowed, including a null binder before connection, and the list change stays in
        // place.
        try {
            if (isInWhiteList) {
                mFirewallBinder.setRoamingRule(appInfo.packageName.toString(),
                        FirewallRule.Allow);
            } else {
                mFirewallBinder.setRoamingRule(appInfo.packageName.toString(),
                        FirewallRule.Restrict);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyData() {
        if (mAllNetworkAccessedApps != null && mFirewallBinder != null) {
            // Both lists are rebuilt, so a repeated update adds no app twice.
            mWhiteListApps.clear();
            mNoWhiteListApps.clear();
            for (AppInfo info : mAllNetworkAccessedApps) {
                // This one fixed package is set to Allow before its rule is read, so it always
                // lands in the whitelist.
                if ("com.trafficctr.miui".equals(info.packageName)) {
                    mFirewallBinder.setRoamingRule(info.packageName.toString(),
                            FirewallRule.Allow);
                }
                // Any rule other than Restrict counts as whitelisted.
                if (mFirewallBinder.getRoamingRule(info.packageName
                        .toString()) == FirewallRule.Restrict) {
                    mNoWhiteListApps.add(info);
                } else {
                    mWhiteListApps.add(info);
                }
                Log.i(TAG, "wd--" + info.packageName.toString() + "--"
                        + mFirewallBinder.getRoamingRule(info.packageName
                                .toString()));
            }
            mAdapter.setData(mWhiteListApps);
            refreshCount();
        }
    }

    private void refreshCount() {
        if (isAttatched()) {
            // The count text is formatted with the number of whitelisted apps.
            mNoSavingCountTextView.setText(getString(
                    R.string.roaming_white_list_count,
                    mWhiteListApps.size()));
            // An empty whitelist shows the empty view, and that call is posted to the UI thread.
            if (mWhiteListApps.size() == 0)
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showEmptyView();
                    }
                });
        }
    }

}
