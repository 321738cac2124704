/*
 * Lists the apps that the bound saving service treats as directed, and lets the user add apps to
 * that set or remove them from it. Data comes from two independent sources. The MonitorCenter
 * listener supplies the apps that have used the network, and the ISavingService connection answers
 * which of them are directed. applyData splits the apps into two disjoint lists only once both
 * sources are present: mWhiteListApps is shown in the adapter, and mNoWhiteListApps is offered to
 * AppSelectionFragment. setWhiteList keeps the two lists disjoint and pushes every change to the
 * service. The service is bound in onAttach, and both the binding and the listener are released in
 * onDetach.
 */
package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.monitor.MonitorCenter;
import com.miui.networkassistant.ui.adapter.AppSelectionListAdapter;
import com.miui.networkassistant.ui.base.ListFragment;
import com.miui.networkassistant.utils.DeviceUtil;
import com.opera.max.sdk.saving.ISavingService;

import java.util.ArrayList;

public class TrafficSavingWhiteListFragment extends ListFragment {
    private TextView mNoSavingCountTextView;
    private Button mAddAppButton;
    private AppSelectionListAdapter mAdapter;

    private MonitorCenter mMonitorCenter;
    private ArrayList<AppInfo> mAllNetworkAccessedApps;

    private ArrayList<AppInfo> mWhiteListApps;
    private ArrayList<AppInfo> mNoWhiteListApps;

    /**
     * Fired when the user taps an entry's button in the shown list, which moves that app back to
     * the non-directed list and refreshes the count.
     */
    private AppSelectionListAdapter.OnAppSelectionAdapterListener mOnAppRemovedListener =  new AppSelectionListAdapter.OnAppSelectionAdapterListener() {

        @Override
        public void onAppSelected(View v, AppInfo appinfo, int position) {
            setWhiteList(appinfo, false);
            refreshCount();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case R.id.add_apps:
                // The picker gets its candidates from onLoadApps below, so it only offers apps
                // that are not yet directed.
                AppSelectionFragment.startInActivity(mActivity, mAppSelectionListener);
                break;
            default:break;
            }
        }
    };

    private AppSelectionFragment.AppSelectionListener mAppSelectionListener = new AppSelectionFragment.AppSelectionListener() {

        @Override
        public ArrayList<AppInfo> onLoadApps() {
            return mNoWhiteListApps;
        }

        @Override
        public void onResult(ArrayList<AppInfo> appInfos) {
            // A null or empty result leaves both lists and the adapter untouched.
            if(appInfos != null && appInfos.size() > 0) {
                for (AppInfo appInfo : appInfos) {
                    setWhiteList(appInfo, true);
                }
                mAdapter.clearSelected();
                refreshCount();
            }
        }

        @Override
        public void onAppSelected(AppInfo appinfo) {

        }
    };

    private MonitorCenter.MonitorCenterListener mMonitorCenterListener = new MonitorCenter.MonitorCenterListener() {

        @Override
        public void onAppListUpdated() {
            // The list is fetched where the callback runs, but applyData is posted to the UI
            // thread because it updates the adapter and views. With no activity, the list is
            // stored and nothing is applied.
            mAllNetworkAccessedApps = mMonitorCenter.getNetworkAccessedAppList();
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyData();
                    }
                });
            }
        }
    };

    ServiceConnection mSavingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is null, applyData returns early until a new connection arrives.
            mSavingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connection callbacks run on the main thread, so applyData is called directly here.
            // It still does nothing until the app list has been received.
            mSavingService = ISavingService.Stub.asInterface(service);
            applyData();
        }
    };

    /**
     * The contains checks keep an app in only one list and make a repeated move a no-op for the
     * lists. The service call still happens each time, so adding an app that is already directed
     * calls addDirectedApp again. With no connected service nothing changes, until applyData
     * rebuilds the lists on the next connection.
     */
    private void setWhiteList(AppInfo appInfo, boolean isInWhiteList) {
        if(mSavingService == null) {
            return;
        }
        if(isInWhiteList) {
            if(!mWhiteListApps.contains(appInfo)) {
                mWhiteListApps.add(appInfo);
                mNoWhiteListApps.remove(appInfo);
            }
        }else {
            if(!mNoWhiteListApps.contains(appInfo)) {
                mWhiteListApps.remove(appInfo);
                mNoWhiteListApps.add(appInfo);
            }
        }
        // A RemoteException is only logged, so the local lists can disagree with the service until
        // the next applyData rebuilds them.
        try {
            if(isInWhiteList) {
                mSavingService.addDirectedApp(appInfo.packageName.toString());
            }else {
                mSavingService.removeDirectedApp(appInfo.packageName.toString());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void applyData() {
        // Whichever of the app list or the service connection arrives second triggers the split.
        if(mAllNetworkAccessedApps == null || mSavingService == null) {
            return;
        }
        // rebuild both lists so repeated updates don't add duplicates
        mWhiteListApps.clear();
        mNoWhiteListApps.clear();
        try {
            for (AppInfo appInfo : mAllNetworkAccessedApps) {
                // This is one remote call per app. If an exception stops the loop partway, the
                // partly filled lists are still handed to the adapter below.
                if(mSavingService.isAppDirected(appInfo.packageName.toString())) {
                    mWhiteListApps.add(appInfo);
                }else {
                    mNoWhiteListApps.add(appInfo);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The adapter shows only the directed apps, and the same list object is later changed in
        // place by setWhiteList.
        mAdapter.setData(mWhiteListApps);
        refreshCount();
    }

    private void refreshCount() {
        // The view and resource lookups happen only while the fragment is attached.
        if(isAttatched()) {
            mNoSavingCountTextView.setText(getString(R.string.saving_no_white_list, mWhiteListApps.size()));
            // With no directed apps, the empty view with the text set in initView is shown.
            if(mWhiteListApps.size() == 0) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showEmptyView();
                    }
                });
            }
        }
    }

    @Override
    protected ListAdapter onCreateListAdapter() {
        mAdapter = new AppSelectionListAdapter(mActivity, null
                , R.drawable.custom_list_item_button_default, R.drawable.custom_list_item_button_pressed);
        mAdapter.setOnSelectionListener(mOnAppRemovedListener);
        // applyData and setWhiteList assume both lists exist, and they are created here together
        // with the adapter.
        mWhiteListApps = new ArrayList<AppInfo>();
        mNoWhiteListApps = new ArrayList<AppInfo>();
        return mAdapter;
    }

    @Override
    protected View onCreateHeaderView(LayoutInflater inflater, ViewGroup headerLayout) {
        return inflater.inflate(R.layout.traffic_saving_white_list_header, headerLayout, false);
    }

    @Override
    protected View onCreateFooterView(LayoutInflater inflater, ViewGroup footerLayout) {
        return inflater.inflate(R.layout.custom_list_item_button, footerLayout, false);
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }

    @Override
    protected void initView() {
        mNoSavingCountTextView = (TextView)findViewById(R.id.no_saving_count);
        mAddAppButton = (Button)findViewById(R.id.add_apps);
        mAddAppButton.setOnClickListener(mOnClickListener);
        setEmptyText(R.string.empty_traffic_saving_white_list);
        // Registering with MonitorCenter is what starts the app list arriving through
        // onAppListUpdated.
        initData();
    }

    @Override
    protected int getTitle() {
        return R.string.traffic_saving_white_list_title;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binding starts on attach, so the service may connect before or after the app list
        // arrives.
        bindSavingService();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering stops app-list callbacks from reaching a detached fragment.
        unRegisterMonitorCenter();
        unBindSavingService();
    }

    private void initData() {
        registerMonitorCenter();
    }

    private void registerMonitorCenter() {
        // The instance is obtained with the application context rather than the activity.
        mMonitorCenter = MonitorCenter.getInstance(mAppContext);
        mMonitorCenter.registerLisener(mMonitorCenterListener);
    }

    private void unRegisterMonitorCenter() {
        if(mMonitorCenter != null) {
            mMonitorCenter.unRegisterLisener(mMonitorCenterListener);
        }
    }

    private void bindSavingService() {
        Intent intent = new Intent("com.opera.max.sdk.saving.SavingService");
        intent.setClassName("com.trafficctr.miui", "com.opera.max.sdk.saving.SavingService");
        // The service is asked not to show a notification, and the background-ping extra follows
        // whether log upload is disabled on this device.
        intent.putExtra("EXTRA_SHOW_NOTIFICATION", false);
        intent.putExtra("EXTRA_DISABLE_BACKGROUND_PING", DeviceUtil.isUploadLogDisabled(mAppContext));
        // BIND_AUTO_CREATE starts the service if it is not already running.
        mAppContext.bindService(intent, mSavingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unBindSavingService() {
        // Bound in onAttach, so unbound whether or not the service is connected now. Clearing the
        // reference afterwards keeps setWhiteList and applyData off the released binder.
        mAppContext.unbindService(mSavingServiceConnection);
        mSavingService = null;
    }

    /**
     * Set and cleared by the connection callbacks and unBindSavingService; null means no usable
     * connection.
     */
    private ISavingService mSavingService;
}
