/*
 * Keeps a traffic-saving feature of the hosting service in step with two remote services bound by
 * explicit intents: one starts and stops saving and reports saving and tunnel states, and the
 * other supplies saving statistics. State callbacks arrive through a listener, are debounced by
 * 100 ms through a Handler, and then update cached states, refresh or cancel a notification and
 * show any pending toast. The started and notification-visible flags are persisted in
 * CommonConfig, and on reconnect saving is started again if the stored flag says it was started.
 * When the feature flag read at construction is false, most entry points do nothing. bindServices
 * has to run first, since both service fields stay null until their connections report in.
 */
package com.miui.networkassistant.service.tm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.miui.networkassistant.R;
import com.miui.networkassistant.base.asyn.ThreadPool;
import com.miui.networkassistant.model.CommonConfig;
import com.miui.networkassistant.traffic.purchase.CooperationManager;
import com.miui.networkassistant.traffic.saving.TrafficSavingHelper;
import com.miui.networkassistant.traffic.saving.TunmanManager;
import com.miui.networkassistant.utils.DateUtil;
import com.miui.networkassistant.utils.FormatBytesUtil;
import com.miui.networkassistant.utils.NetworkUtil;
import com.miui.networkassistant.utils.NotificationUtil;
import com.miui.networkassistant.utils.TelephonyUtil;
import com.miui.networkassistant.webapi.TrafficSavingWhiteListResult;
import com.miui.networkassistant.webapi.WebApiAccessHelper;
import com.opera.max.sdk.saving.ISavingService;
import com.opera.max.sdk.saving.IStateListener;
import com.opera.max.sdk.traffic.ITrafficService;

import java.util.ArrayList;

public class TrafficSavingManager {
    private TrafficManageService mService;
    
    private Context mContext;
    
    /**
     * Read once in the constructor; when false, mCommonConfig is never assigned, so each path that
     * writes to it first checks this flag.
     */
    private boolean mIsTrafficSavingEnable;
    
    private CommonConfig mCommonConfig;
    
    /**
     * Set only through saveStartConfig, so it always matches the persisted value; reconnects and
     * state 4 read it to decide whether to start saving again.
     */
    private boolean mIsStarted;
    
    private boolean mIsNotifyShowing;
    
    /**
     * Last states reported by the remote service; resetSavingAndTunState restores these same
     * defaults when the saving connection drops.
     */
    private int mCurTunnelState = 2;
    
    private int mCurSavingState = 3;

    /**
     * Raised when the user starts or stops saving, and consumed by the next saving-state message,
     * so the toast reflects the state the service actually reaches.
     */
    private boolean mNeedShowToast;
    
    /**
     * Last posted title and content, used to skip a traffic refresh that would repeat the same
     * text.
     */
    String mPreNotifyTitle;
    
    String mPreNotifyContent;
    
    // Message codes: 32 = saving state changed, 33 = tunnel state changed, 34 = traffic changed
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 32:
                    mCurSavingState = msg.arg1;
                    // State 4 reruns the tunnel helper and, if saving was started, starts it again
                    // without a toast.
                    if(mCurSavingState == 4) {
                        checkAndRestartTunmanAndSaving();
                    }
                    // A state change always reposts the notification even when the text is
                    // unchanged.
                    sendNotify(true);
                    // Runs after mCurSavingState is updated, so the toast matches the new state.
                    showToast();
                    break;
                case 33:
                    mCurTunnelState = msg.arg1;
                    break;
                case 34:
                    sendNotify(false);
                    break;
            }
        }
    };
    
    public TrafficSavingManager(TrafficManageService service) {
        mService = service;
        mContext = mService.getApplicationContext();
        // Evaluated only here; a changed flag has no effect on an existing manager.
        mIsTrafficSavingEnable = CooperationManager.isTrafficSavingEnable(mContext);
        if(mIsTrafficSavingEnable) {
            mCommonConfig = CommonConfig.getInstance(mContext);
            mIsStarted = mCommonConfig.isTrafficSavingStarted();
            mIsNotifyShowing = mCommonConfig.isTrafficSavingShowNotify();
        }
    }
    
    void startTrafficSaving() {
        startTrafficSaving(true);
    }
    
    /**
     * Automatic restarts (reconnect, state 4) pass false so the user sees no toast.
     */
    private void startTrafficSaving(boolean hasToast) {
        if(mIsTrafficSavingEnable) {
            try {
                // When not yet connected nothing happens and the started flag is not saved.
                if(mSavingService != null) {
                    mSavingService.startSaving();
                    // Persisted only after the remote call returns without a RemoteException.
                    saveStartConfig(true);
                    if(hasToast) {
                        // The toast itself waits for the next saving-state message.
                        acquireToast();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    void stopTrafficSaving() {
        if(mIsTrafficSavingEnable) {
            try {
                if(mSavingService != null) {
                    mSavingService.stopSaving();
                    saveStartConfig(false);
                    acquireToast();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Cancelled even when the service is null or the stop call failed.
            hideNotify();
        }
    }
    
    /**
     * Cached value; stays false when the feature is disabled, since it is never loaded then.
     */
    boolean isTrafficSavingStarted() {
        return mIsStarted;
    }
    
    void showSavingNotify() {
        if(mIsTrafficSavingEnable) {
            saveNotifyConfig(true);
            sendNotify(true);
        }
    }
    
    void hideSavingNotify() {
        if(mIsTrafficSavingEnable) {
            saveNotifyConfig(false);
            hideNotify();
        }
    }
    
    boolean isTrafficSavingNotifyShowing() {
        // Reads the stored flag, which saveNotifyConfig keeps equal to mIsNotifyShowing.
        return mIsTrafficSavingEnable && mCommonConfig.isTrafficSavingShowNotify();
    }
    
    void updateTrafficChanged() {
        // Limited to state 1, the only state in which sendNotify posts rather than cancels.
        if(mIsTrafficSavingEnable && mCurSavingState == 1) {
            // Coalesces bursts: each call drops the pending message and re-arms the 100 ms delay,
            // so ten calls within 100 ms give one refresh 100 ms after the last.
            if (mHandler.hasMessages(34)) {
                mHandler.removeMessages(34);
            }
            mHandler.sendEmptyMessageDelayed(34,
                    100);
        }
    }
    
    void refreshTrafficSavingNotify() {
        if(mIsTrafficSavingEnable) {
            // Unlike updateTrafficChanged, posted at once, in any saving state and without
            // coalescing.
            mHandler.sendEmptyMessage(34);
        }
    }
    
    private void saveNotifyConfig(boolean showing) {
        mIsNotifyShowing = showing;
        mCommonConfig.setTrafficSavingShowNotify(mIsNotifyShowing);
    }
    
    private void saveStartConfig(boolean start) {
        mIsStarted = start;
        mCommonConfig.setTrafficSavingStarted(start);
    }
    
    private void acquireToast() {
        mNeedShowToast = true;
    }
    
    private void showToast() {
        if (mNeedShowToast) {
            mNeedShowToast = false;
            // Any state other than 1 to 4 shows nothing, but the request is still cleared.
            switch (mCurSavingState) {
                case 1:
                    Toast.makeText(mContext,
                            R.string.traffic_saving_toast_start_mobile, Toast.LENGTH_LONG)
                            .show();
                    break;
                case 2:
                    Toast.makeText(mContext,
                            R.string.traffic_saving_toast_stop, Toast.LENGTH_LONG)
                            .show();
                    break;
                case 3:
                    Toast.makeText(mContext,
                            R.string.traffic_saving_toast_start_none_mobile, Toast.LENGTH_LONG)
                            .show();
                    break;
                case 4:
                    Toast.makeText(mContext,
                            R.string.traffic_saving_toast_start_unreachable, Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        }
    }
    
    private void sendNotify(boolean forceRefresh) {
        // Does nothing unless saving is started and the notification is enabled; both are false
        // when the feature is disabled.
        if (mIsNotifyShowing && mIsStarted) {
            Resources res = mContext.getResources();
            switch (mCurSavingState) {
                case 1:
                    // Returns -1 when the statistics service is not connected, in which case this
                    // call neither posts nor cancels.
                    long savedTraffic = getMonthSavingTraffic();
                    if (savedTraffic >= 0L) {
                        String notifyTitle = res
                                .getString(R.string.traffic_saving_notify_start_title);
                        String notifyContent = String.format(
                                res.getString(R.string.traffic_saving_notify_start_content),
                                FormatBytesUtil.formatBytes(savedTraffic, 1));
                        // Posts when the title is non-empty and either forced or the text differs
                        // from the last post; the cached text is only updated when posting.
                        if (!TextUtils.isEmpty(notifyTitle)
                                && (forceRefresh
                                        || !TextUtils.equals(notifyTitle,
                                                mPreNotifyTitle) || !TextUtils
                                        .equals(notifyContent,
                                                mPreNotifyContent))) {
                            mPreNotifyTitle = notifyTitle;
                            mPreNotifyContent = notifyContent;
                            NotificationUtil.sendTrafficSavingNotify(mContext,
                                    notifyTitle, notifyContent, forceRefresh);
                        }
                    }

                    break;
                case 2:
                case 3:
                case 4:
                    // States 2 to 4 remove the notification instead of showing saved traffic.
                    NotificationUtil.cancelTrafficSavingNotify(mContext);
                    break;
            }
        }
    }
    
    private void hideNotify() {
        NotificationUtil.cancelTrafficSavingNotify(mContext);
    }
    
    private void checkAndRestartTunmanAndSaving() {
        if(mIsTrafficSavingEnable) {
            TunmanManager.runTunman(mContext, null);
            if(mIsStarted) {
                startTrafficSaving(false);
            }
        }
    }
    
    /**
     * Drops pending callbacks so that states queued from a lost service are not applied after the
     * reset.
     */
    private void clearHandlerMsg() {
        mHandler.removeMessages(32);
        mHandler.removeMessages(33);
        mHandler.removeMessages(34);
    }
    
    private void resetSavingAndTunState() {
        mCurTunnelState = 2;
        mCurSavingState = 3;
    }
    
    private ISavingService mSavingService;

    private ITrafficService mSavingStatisticService;

    ServiceConnection mSavingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On loss the states return to their defaults, and the immediate traffic message lets
            // sendNotify cancel a visible notification under default state 3 before binding again.
            mSavingService = null;
            clearHandlerMsg();
            resetSavingAndTunState();
            mHandler.sendEmptyMessage(34);
            Log.i("TrafficManageService", "mSavingServiceConnection onServiceDisconnected");
            bindSavingService();
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("TrafficManageService", "mSavingServiceConnection onServiceConnected");
            mSavingService = ISavingService.Stub.asInterface(service);
            try {
                // The listener is registered before the current states are fetched, so a change in
                // between is still reported.
                mSavingService.registerStateListener(mSavingStateListener);
                // Delivers the current states through the same debounced path as real callbacks.
                forceStateChange();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Restarts saving silently when the persisted flag says it was started.
            if(mIsStarted) {
                startTrafficSaving(false);
            }
        }
    };
    
    /**
     * Callbacks arrive on binder threads and only post to the Handler; a new state replaces a
     * pending message of the same kind, so only the last state in a 100 ms burst is applied.
     */
    IStateListener.Stub mSavingStateListener = new IStateListener.Stub() {
        
        @Override
        public void onTunnelState(int state) throws RemoteException {
            Log.i("TrafficManageService", String.format("mSavingStateListener onTunnelState:%d", state));
            if (mHandler.hasMessages(33)) {
                mHandler.removeMessages(33);
            }
            Message msg = mHandler.obtainMessage(33);
            msg.arg1 = state;
            mHandler.sendMessageDelayed(msg, 100);
        }
        
        @Override
        public void onSavingState(int state) throws RemoteException {
            Log.i("TrafficManageService", String.format("mSavingStateListener onSavingState:%d", state));
            if (mHandler.hasMessages(32)) {
                mHandler.removeMessages(32);
            }
            Message msg = mHandler.obtainMessage(32);
            msg.arg1 = state;
            mHandler.sendMessageDelayed(msg, 100);
        }
    };
    
    void bindServices() {
        if(mIsTrafficSavingEnable) {
            bindSavingService();
            bindSavingStatisticService();
        }
    }
    
    void unbindServices() {
        if(mIsTrafficSavingEnable) {
            unBindSavingService();
            unBindSavingStatisticService();
        }
    }
    
    /**
     * Checked only for a connection, not the feature flag; when not connected the IMSI is dropped.
     */
    void refreshImsi(String imsi) {
        if(mSavingStatisticService != null) {
            try {
                mSavingStatisticService.setImsi(imsi);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void bindSavingService() {
        // Explicit component in another package; EXTRA_SHOW_NOTIFICATION is passed as false, and
        // this class posts its own notification in sendNotify.
        Intent intent = new Intent("com.opera.max.sdk.saving.SavingService");
        intent.setClassName("com.trafficctr.miui",
                "com.opera.max.sdk.saving.SavingService");
        intent.putExtra("EXTRA_SHOW_NOTIFICATION", false);
        mContext.bindService(intent, mSavingServiceConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    private void unBindSavingService() {
        // Bound by bindServices, so unbound whether or not it is connected now. The field is
        // cleared at once, so later calls see no service.
        mContext.unbindService(mSavingServiceConnection);
        mSavingService = null;
    }
    
    /**
     * Feeds the listener directly with the service's current values.
     */
    private void forceStateChange() {
        if(mSavingService != null) {
            try {
                mSavingStateListener.onSavingState(mSavingService.getSavingState());
                mSavingStateListener.onTunnelState(mSavingService.getTunnelState());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Unlike the saving connection, this one does not rebind on loss; the field stays null until
     * bindServices runs again.
     */
    private ServiceConnection mSavingStatisticServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Callers check for null, so getMonthSavingTraffic then returns -1.
            mSavingStatisticService = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSavingStatisticService = ITrafficService.Stub
                    .asInterface(service);
        }
    };
    

    private void bindSavingStatisticService() {
        Intent intent = new Intent("com.opera.max.sdk.traffic.TrafficService");
        intent.setClassName("com.trafficctr.miui",
                "com.opera.max.sdk.traffic.TrafficService");
        mContext.bindService(intent, mSavingStatisticServiceConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    private void unBindSavingStatisticService() {
        mContext.unbindService(mSavingStatisticServiceConnection);
        mSavingStatisticService = null;
    }

    /**
     * Covers the span from the start of the current month up to now.
     */
    private long getMonthSavingTraffic() {
        if(mSavingStatisticService != null) {
            final long now = System.currentTimeMillis();
            final long monthStart = DateUtil.getThisMonthBeginTimeMillis(1);
            return TrafficSavingHelper.getSavingTraffic(mSavingStatisticService, monthStart, now);
        }
        return -1L;
    }
    
    public long[] getSavingAndUsedTraffic(long start, long end) {
        // A disabled feature yields {0, 0}; otherwise the statistics field is passed as it is,
        // even if not connected.
        return mIsTrafficSavingEnable?TrafficSavingHelper.getSavingAndUsedTraffic(mSavingStatisticService, start, end):new long[]{0L, 0L};
    }
    
    public void applyWhiteList(Context context) {
        // Needs a connected saving service and a Wi-Fi connection.
        if(mIsTrafficSavingEnable && mSavingService != null) {
            NetworkUtil.NetworkState state = NetworkUtil.getCurrentNetworkState(context);
            if(state == NetworkUtil.NetworkState.WifiConnected) {
                final long now = System.currentTimeMillis();
                final CommonConfig config = CommonConfig.getInstance(context);
                // refresh the whitelist at most once a day
                if(config.getTrafficSavingCachedWhitelistUpdateTime() + 86400000L <= now) {
                    // The network fetch and the service calls run on the thread pool, off the
                    // caller's thread, on the service connected now even if it is lost meanwhile.
                    final ISavingService savingService = mSavingService;
                    ThreadPool.execute(new Runnable() {
                        
                        @Override
                        public void run() {
                            String imei = TelephonyUtil.getIMEI(context);
                            TrafficSavingWhiteListResult result = WebApiAccessHelper.getTrafficSavingWhiteList(imei);
                            if(result.isSuccess()) {
                                // 更新缓存时间
                                config.setTrafficSavingCachedWhitelistUpdateTime(now);
                                String cachedWhitelist = config.getTrafficSavingCachedWhitelist();
                                // Equal JSON means no service calls at all.
                                if(!TextUtils.equals(result.toJson(), cachedWhitelist)) {
                                    // 保存
                                    config.setTrafficSavingCachedWhitelist(result.toJson());
                                    
                                    // Built from the previous cached JSON to know which apps to
                                    // remove.
                                    TrafficSavingWhiteListResult cacheListResult = new TrafficSavingWhiteListResult(cachedWhitelist);
                                    if(cacheListResult != null && result != null) {
                                        // 先移除缓存白名单
                                        ArrayList<String> cachedPkgList = cacheListResult.getAppWhiteList();
                                        if(cachedPkgList != null) {
                                            for(String pkg : cachedPkgList) {
                                                try {
                                                    // Each failure is logged and the loop continues, so
                                                    // one failed package does not stop the rest.
                                                    savingService.removeDirectedApp(pkg);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        
                                        try {
                                            // Hosts are cleared wholesale, while apps are removed
                                            // one by one and only those on the old list.
                                            savingService.removeAllDirectedHosts();
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        
                                        ArrayList<String> newPkgList = result.getAppWhiteList();
                                        if(newPkgList != null) {
                                            for(String pkg : newPkgList) {
                                                try {
                                                    savingService.addDirectedApp(pkg);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        
                                        ArrayList<String> newHostList = result.getHostWhiteList();
                                        if(newHostList != null) {
                                            for(String host : newHostList) {
                                                try {
                                                    savingService.addDirectedHost(host);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Runs on the thread pool and reads the statistics field when the task runs, which may be
     * null.
     */
    void trackDailySavingApp() {
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                // track 每日app
                TrafficSavingHelper.trackDailySavingApp(mContext, mSavingStatisticService);
            }
        });
    }
}
