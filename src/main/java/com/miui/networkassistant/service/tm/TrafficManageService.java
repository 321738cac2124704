package com.miui.networkassistant.service.tm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.miui.net.MiuiNetworkSessionStats;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.dual.SimCardHelper;
import com.miui.networkassistant.model.CommonConfig;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.traffic.correction.ITrafficCorrection;
import com.miui.networkassistant.traffic.correction.TrafficCorrection;
import com.miui.networkassistant.utils.DateUtil;

/**
 * Keeps each SIM's usage: the correction per slot, the corrected month usage and the leisure
 * usage, both from the device's traffic records.
 */
public class TrafficManageService extends Service {

    private static final long DAY = 86400000L;
    private static final long MINUTE = 60000L;

    private final TrafficManageBinder mBinder = new TrafficManageBinder();
    private final ITrafficCorrection[] mTrafficCorrections = new ITrafficCorrection[2];

    TrafficSavingManager mTrafficSavingManager;

    /**
     * Each minute the saving manager gets the active SIM's IMSI and a traffic update, and once a
     * day (the next time kept in CommonConfig) it tracks the apps' saving. The first run comes as
     * soon as the partner statistics connect, since the manager drops an IMSI given before.
     */
    private final Handler mSavingHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mTrafficSavingManager.refreshImsi(SimCardHelper.getInstance(TrafficManageService.this)
                    .getSimImsi(Sim.getCurrentActiveSlotNum()));
            mTrafficSavingManager.updateTrafficChanged();
            long now = System.currentTimeMillis();
            CommonConfig config = CommonConfig.getInstance(TrafficManageService.this);
            if (now >= config.getTrafficSavingNextDailyTrackTime()) {
                config.setTrafficSavingNextDailyTrackTime(now + DAY);
                mTrafficSavingManager.trackDailySavingApp();
            }
            sendEmptyMessageDelayed(0, MINUTE);
        }
    };

    /** A second connection to the partner statistics, to learn when the manager's connects. */
    private final ServiceConnection mSavingStatisticConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSavingHandler.removeMessages(0);
            mSavingHandler.sendEmptyMessage(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTrafficSavingManager.applyWhiteList(context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        for (int slot = 0; slot < mTrafficCorrections.length; slot++) {
            mTrafficCorrections[slot] = new TrafficCorrection(this, slot);
        }
        mTrafficSavingManager = new TrafficSavingManager(this);
        mTrafficSavingManager.bindServices();
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        bindService(new Intent("com.opera.max.sdk.traffic.TrafficService").setClassName("com.trafficctr.miui",
                "com.opera.max.sdk.traffic.TrafficService"), mSavingStatisticConnection, BIND_AUTO_CREATE);
        // Keeps running once created, not only while screens are bound.
        startService(new Intent(this, TrafficManageService.class));
    }

    @Override
    public void onDestroy() {
        mSavingHandler.removeMessages(0);
        unregisterReceiver(mNetworkReceiver);
        unbindService(mSavingStatisticConnection);
        mTrafficSavingManager.unbindServices();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Since the last correction, if one was made this month, else since the month began. */
    private long getCountFrom(SimUserInfo simUserInfo) {
        long monthBegin = DateUtil.getThisMonthBeginTimeMillis(1);
        return Math.max(monthBegin, simUserInfo.getDataUsageCorrectedTime());
    }

    private long getCorrectedBase(SimUserInfo simUserInfo) {
        long monthBegin = DateUtil.getThisMonthBeginTimeMillis(1);
        return simUserInfo.getDataUsageCorrectedTime() >= monthBegin ? simUserInfo.getCorrectedNormalDataUsage() : 0L;
    }

    /** The mobile bytes of the SIM between the two times, from the traffic records. */
    private long getMobileTraffic(String imsi, long start, long end) {
        if (start >= end) {
            return 0L;
        }
        MiuiNetworkSessionStats session = new MiuiNetworkSessionStats();
        session.openSession();
        try {
            NetworkStats stats = session.getSummaryForAllUid(NetworkTemplate.buildTemplateMobileAll(imsi), start, end, false);
            long total = 0L;
            NetworkStats.Entry entry = null;
            for (int i = 0; stats != null && i < stats.size(); i++) {
                entry = stats.getValues(i, entry);
                total += entry.rxBytes + entry.txBytes;
            }
            return total;
        } finally {
            session.closeSession();
        }
    }

    /** The mobile bytes of the SIM in its leisure hours between the two times. */
    private long getLeisureTraffic(SimUserInfo simUserInfo, long start, long end) {
        long from = simUserInfo.getLeisureDataUsageFromTime();
        long to = simUserInfo.getLeisureDataUsageToTime();
        if (to <= from) {
            to += DAY;
        }
        long total = 0L;
        // Leisure hours that began the day before start may still run at start.
        for (long begin = DateUtil.getDayBeginTimeMillis(start) - DAY; begin < end; begin += DAY) {
            total += getMobileTraffic(simUserInfo.getImsi(), Math.max(start, begin + from), Math.min(end, begin + to));
        }
        return total;
    }

    public class TrafficManageBinder extends Binder {

        public SimUserInfo getSimUser(int slotNum) {
            return SimUserInfo.getInstance(TrafficManageService.this, slotNum);
        }

        public ITrafficCorrection getTrafficCorrection(int slotNum) {
            return mTrafficCorrections[slotNum];
        }

        public int getActiveSlotNum() {
            return Sim.getCurrentActiveSlotNum();
        }

        public boolean startCorrection(boolean isBackground, int slotNum) {
            return mTrafficCorrections[slotNum].startCorrection(isBackground);
        }

        public void manualCorrectNormalDataUsage(long bytes, int slotNum) {
            getSimUser(slotNum).saveCorrectedNormalDataUsage(bytes, System.currentTimeMillis());
        }

        /** The last corrected value plus the mobile traffic since, or this month's traffic if none. */
        public long getCorrectedNormalMonthDataUsageUsed(int slotNum) {
            SimUserInfo simUserInfo = getSimUser(slotNum);
            if (!simUserInfo.hasImsi()) {
                return 0L;
            }
            return getCorrectedBase(simUserInfo)
                    + getMobileTraffic(simUserInfo.getImsi(), getCountFrom(simUserInfo), System.currentTimeMillis());
        }

        /** {normal, leisure}: traffic in leisure hours counts as leisure, the rest as normal. */
        public long[] getCorrectedNormalAndLeisureMonthTotalUsed(int slotNum) {
            SimUserInfo simUserInfo = getSimUser(slotNum);
            if (!simUserInfo.hasImsi()) {
                return new long[] {0L, 0L};
            }
            long now = System.currentTimeMillis();
            long countFrom = getCountFrom(simUserInfo);
            long normal = getCorrectedNormalMonthDataUsageUsed(slotNum) - getLeisureTraffic(simUserInfo, countFrom, now);
            long leisure = getLeisureTraffic(simUserInfo, DateUtil.getThisMonthBeginTimeMillis(1), now);
            return new long[] {normal, leisure};
        }

        public long getCurrentMonthTotalPackage(int slotNum) {
            return getSimUser(slotNum).getDataUsageTotal();
        }

        public void startTrafficSaving() {
            mTrafficSavingManager.startTrafficSaving();
        }

        public void stopTrafficSaving() {
            mTrafficSavingManager.stopTrafficSaving();
        }

        public boolean isTrafficSavingStarted() {
            return mTrafficSavingManager.isTrafficSavingStarted();
        }

        public void refreshTrafficSavingNotify() {
            mTrafficSavingManager.refreshTrafficSavingNotify();
        }

        public void showTrafficSavingNotify() {
            mTrafficSavingManager.showSavingNotify();
        }

        public void hideTrafficSavingNotify() {
            mTrafficSavingManager.hideSavingNotify();
        }

        public boolean isTrafficSavingNotifyShowing() {
            return mTrafficSavingManager.isTrafficSavingNotifyShowing();
        }

        /** {saved, used} bytes over [start, end). */
        public long[] getSavingAndUsedTraffic(long start, long end) {
            return mTrafficSavingManager.getSavingAndUsedTraffic(start, end);
        }
    }
}
