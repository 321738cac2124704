/*
 * Collects per-app network traffic for three periods (yesterday, today and this month) on Wi-Fi
 * and on one or two mobile slots, and hands it to bound clients. All of the work runs on one
 * HandlerThread. An app-list update from MonitorCenter posts MSG_APP_LIST_UPDATED, and
 * initAppTraffic then rebuilds the templates and usage sets and posts MSG_REFRESH_USAGE. Each
 * refresh queries summaries and foreground/background histories from the stats session, writes
 * them into the AppInfo objects, copies the lists for the getters, notifies listeners and
 * reschedules itself. The refresh loop starts only after MonitorCenter reports an app-list update,
 * because no other code posts the first refresh.
 */
package com.miui.networkassistant.service.ts;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.miui.net.MiuiNetworkSessionStats;
import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.SimCardHelper;
import com.miui.networkassistant.model.AppDataUsage;
import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.model.DataUsageConstants;
import com.miui.networkassistant.monitor.MonitorCenter;
import com.miui.networkassistant.utils.DateUtil;
import com.miui.networkassistant.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A bound service whose results are read by calling its public getters directly through the
 * binder's getService.
 */
public class TrafficStatisticService extends Service {
	
	/**
	 * The number of mobile slots in the default layout; when DeviceUtil.IS_HONGMI is set, one more
	 * slot (index 1) is added.
	 */
	private static final int MAINLAND_MOBILE_COUNT = 1;
	
	/**
	 * Every onBind returns this same binder; clients cast it to TrafficStatisticIBinder and call
	 * getService.
	 */
	private final IBinder iBinder = new TrafficStatisticIBinder();
	
	private MonitorCenter mMonitorCenter;
	
	/**
	 * Results for one network. Each SparseArray maps a uid to three AppDataUsage entries indexed
	 * by period, in the order of mBeginTime. mAllStats comes from summaries, and mForStats and
	 * mBacStats come from foreground and default-set histories.
	 */
	private static class AppDataUsageSet {
		SparseArray<AppDataUsage[]> mAllStats;
		SparseArray<AppDataUsage[]> mBacStats;
		SparseArray<AppDataUsage[]> mForStats;
		
		/**
		 * Summed total bytes of the system apps for each period, rebuilt as a new array on each
		 * refresh by applyAllStatisticToAppList.
		 */
		long[] mTotalSystemTraffic;
	}
	
	private NetworkTemplate mWifiTemplate;
	
	private AppDataUsageSet mWifiSet;
	
	/**
	 * Indexed by slot; an entry is null when that slot has no subscriber id, and buildDataUsage
	 * then skips the slot.
	 */
	private NetworkTemplate[] mMobileTemplates;
	
	private AppDataUsageSet[] mMobileSets;
	
	/**
	 * The two synthetic rows from addSpecialAppInfos sit at indexes 0 and 1.
	 */
	private ArrayList<AppInfo> mNoSystemAppInfos;
	
	private ArrayList<AppInfo> mSystemAppInfos;
	
	/**
	 * The MonitorCenter list that each refresh writes statistics into before copying.
	 */
	private ArrayList<AppInfo> mFilterAppInfosList;
	
	private HashMap<String,AppInfo> mNetworkAccessedAppsMap;
	
    private long mFirstDayofMonth;
    
    private long mYesterday;
    
    private long mToday;
    
    private long mNow;
    
    /**
     * Begin and end of each period; the same index selects the AppDataUsage slot filled for that
     * period.
     */
    private long[] mBeginTime;
    
    private long[] mEndTime;
    
    private MiuiNetworkSessionStats mStatsSession;
	
	/**
	 * Only posts a message, so the rebuild runs on the handler thread and not on the caller's
	 * thread.
	 */
	private MonitorCenter.MonitorCenterListener mMonitorCenterListener = new MonitorCenter.MonitorCenterListener(){
		@Override
		public void onAppListUpdated() {
			mUpdateHandler.sendEmptyMessage(MSG_APP_LIST_UPDATED);
		}
	};
	
	private final UpdateAppTrafficHandler mUpdateHandler;
	
	private static final int MSG_REFRESH_USAGE = 1;
	
    private static final int MSG_APP_LIST_UPDATED = 2;
    
    private ArrayList<TrafficStatisticListener> mListeners = new ArrayList<TrafficStatisticListener>();
    
    /**
     * Cleared while a refresh is running; registerLisener reads it to decide whether to call a new
     * listener at once.
     */
    private boolean mReady = false;
    
    /**
     * Guards the app lists and the MonitorCenter map. The getters return copies made under it.
     */
    private Object mLock = new Object();
    
    /**
     * Started in the constructor so the handler has a looper before onCreate runs; onDestroy quits
     * it, which drops any pending refresh.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("TrafficStatisticService");
    
	public TrafficStatisticService() {
		mHandlerThread.start();
		mUpdateHandler = new UpdateAppTrafficHandler(mHandlerThread.getLooper());		
	}
	
	/**
	 * The list is a shallow copy. A refresh replaces the AppInfo objects behind it with new ones
	 * instead of editing them, so the returned entries stay stable.
	 */
	public ArrayList<AppInfo> getSystemAppListLocked(){
		synchronized (mLock) {
			return new ArrayList<AppInfo>(mSystemAppInfos);
		}
	}
	
	public ArrayList<AppInfo> getNonSystemAppsListLocked(){
		synchronized (mLock) {
			return new ArrayList<AppInfo>(mNoSystemAppInfos);
		}
	}
	
	/**
	 * Reads the subscriber ids again on every call, so a changed SIM gets a new template. It
	 * replaces the usage sets with empty ones, so the getters see null data until the following
	 * refresh fills them.
	 */
	private void initAppTraffic(){
		synchronized (mLock) {
			mNetworkAccessedAppsMap = mMonitorCenter.getNetworkAccessedAppsMap();
			mFilterAppInfosList = mMonitorCenter.getFilteredAppInfosList();
		}
		mWifiTemplate = NetworkTemplate.buildTemplateWifiWildcard();
		mWifiSet = new AppDataUsageSet();
		// With IS_HONGMI set, both the sets array and the templates array have two entries, and
		// every later slot-1 access depends on this.
		if(DeviceUtil.IS_HONGMI){			
			mMobileSets = new AppDataUsageSet[MAINLAND_MOBILE_COUNT+1];
			mMobileSets[0] = new AppDataUsageSet();	
			mMobileSets[1] = new AppDataUsageSet();
			
			mMobileTemplates = new NetworkTemplate[MAINLAND_MOBILE_COUNT+1];	
			mMobileTemplates[0] = getMobileNetworkTemplate(0);
			mMobileTemplates[1] = getMobileNetworkTemplate(1);		
        }
        else{        	
        	mMobileSets = new AppDataUsageSet[MAINLAND_MOBILE_COUNT];
			mMobileSets[0] = new AppDataUsageSet();
			mMobileTemplates = new NetworkTemplate[MAINLAND_MOBILE_COUNT];
			mMobileTemplates[0] = getMobileNetworkTemplate(0);
        }		
		// Drops any pending delayed refresh so that exactly one refresh is queued, and it runs at
		// once.
		if(mUpdateHandler.hasMessages(MSG_REFRESH_USAGE)){
			mUpdateHandler.removeMessages(MSG_REFRESH_USAGE);	
		}
		mUpdateHandler.sendEmptyMessage(MSG_REFRESH_USAGE);
	}
	
	/**
	 * Builds new lists of new AppInfo objects rather than handing out the MonitorCenter lists. The
	 * previous lists are cleared first; callers hold the copies that the getters make.
	 */
	private void copyLatestResult(){
		// Runs after applyAllStatisticToAppList, because addSpecialAppInfos reads the system
		// totals that call has just computed.
		ArrayList<AppInfo> tempList = mMonitorCenter.getNonSystemAppList();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>(tempList.size());
		for (AppInfo appInfo : tempList) {
			arrayList.add(new AppInfo(appInfo));
		}
		if (mNoSystemAppInfos != null) {
			mNoSystemAppInfos.clear();
		}
		mNoSystemAppInfos = arrayList;
		addSpecialAppInfos();
		tempList = mMonitorCenter.getSystemAppList();
		arrayList = new ArrayList<AppInfo>(tempList.size());
		for (AppInfo appInfo : tempList) {
			arrayList.add(new AppInfo(appInfo));
		}
		if (mSystemAppInfos != null) {
			mSystemAppInfos.clear();
		}
		mSystemAppInfos= arrayList;	
	}
	
	/**
	 * Row 0 carries the system-app totals by sharing the mTotalSystemTraffic arrays, not by
	 * copying them. Row 1 takes the figures stored under UID_UNSTALLED through the same path as an
	 * ordinary app; it gets no foreground/background split.
	 */
	private void addSpecialAppInfos() {
		AppInfo systemApp = new AppInfo();
		systemApp.packageName = "icon_system_app";
		systemApp.lable = getResources().getString(R.string.system_app);
		systemApp.mMobiles[0].mTotalBytes=mMobileSets[0].mTotalSystemTraffic;
		if(DeviceUtil.IS_HONGMI){	
			systemApp.mMobiles[1].mTotalBytes=mMobileSets[1].mTotalSystemTraffic;
		}
		systemApp.mWifi.mTotalBytes= mWifiSet.mTotalSystemTraffic;
		mNoSystemAppInfos.add(0, systemApp);	
		
		AppInfo deletedApp = new AppInfo();
		deletedApp.packageName = "icon_deleted_app";
		deletedApp.lable = getResources().getString(R.string.deleted_apps);
		deletedApp.uid = DataUsageConstants.UID_UNSTALLED;
		applyMobileAndWifiStatisticToApp(deletedApp);
		mNoSystemAppInfos.add(1,deletedApp);
	}
	
	/**
	 * The order matters. The dates must be set before the queries that use mBeginTime, the queries
	 * before the apply step that reads their maps, and the apply step before the copy that reads
	 * the system totals. mLock is held throughout, so the list getters block while the stats are
	 * queried.
	 */
	private void refreshAppTrafficLocked() {
		synchronized (mLock) {
			mReady =false;			
			updateDateTime();
			buildAppTotalTraffic();
			applyAllStatisticToAppList(mFilterAppInfosList);
			copyLatestResult();
			mReady =true;
		}
		// Reschedules after 60*1000*2 = 120000 ms, so the refresh repeats every two minutes
		// measured from the end of the previous one.
		mUpdateHandler.removeMessages(MSG_REFRESH_USAGE);
		mUpdateHandler.sendEmptyMessageDelayed(MSG_REFRESH_USAGE, 60*1000*2);
	}
	
	public class TrafficStatisticIBinder extends Binder {
		public TrafficStatisticService getService() {
			return TrafficStatisticService.this;
		}
	}
	
	public IBinder onBind(Intent intent) {
		Log.i("TrafficStatisticService", "mina onBind");
		return iBinder;
	}
	
	public boolean onUnbind(Intent intent) {
		Log.i("TrafficStatisticService", "mina onUnbind");
		return super.onUnbind(intent);
	}
	
	/**
	 * Opens the stats session before registering with MonitorCenter, so it exists before any
	 * refresh can be posted.
	 */
	public void onCreate() {
		Log.i("TrafficStatisticService", "mina onCreate");
		super.onCreate();
		createStatsSession();
		registerMonitorCenter();
	}
	
	/**
	 * mStatsSession is set to null here, so any refresh that still runs returns early in
	 * buildAppTotalTraffic instead of querying a closed session.
	 */
	public void onDestroy() {
		Log.i("TrafficStatisticService", "mina onDestroy");
		super.onDestroy();		
		unRegisterMonitorCenter();
		closeStatsSession();
		mHandlerThread.quit();
	}
	
	/**
	 * Reuses an existing session object and only opens it again.
	 */
	private void createStatsSession(){
		if(mStatsSession!=null){
			mStatsSession.openSession();
		}
		else{
			mStatsSession = new MiuiNetworkSessionStats();
			mStatsSession.openSession();
		}
	}
	
	private void closeStatsSession(){
		if(mStatsSession!=null){			
			mStatsSession.closeSession();
			mStatsSession=null;
		}
	}
	
	private void registerMonitorCenter() {		
		mMonitorCenter = MonitorCenter.getInstance(getApplicationContext());
		mMonitorCenter.registerLisener(mMonitorCenterListener);	
	}
	
	private void unRegisterMonitorCenter() {
		if(mMonitorCenter!=null){			
			mMonitorCenter.unRegisterLisener(mMonitorCenterListener);			
		}
	}
	
	/**
	 * The yesterday period ends exactly where today begins, so the two do not overlap; the month
	 * period also contains today.
	 */
	private void updateDateTime() {
    	mNow = DateUtil.getNowTimeMillis();
    	mToday = DateUtil.getTodayTimeMillis();
    	mYesterday = DateUtil.getYesterdayTimeMillis();
    	mFirstDayofMonth = DateUtil.getThisMonthBeginTimeMillis(1);
    	// Periods by index: 0 = yesterday, 1 = today, 2 = this month
    	mBeginTime = new long[]{
    			mYesterday,
    			mToday,
    			mFirstDayofMonth
    	};
    	mEndTime = new long[]{
    			mToday,
    			mNow,
    			mNow
    	};
    }
	
	/**
	 * Returns the live array indexed by period, not a copy. slot must be less than
	 * mMobileSets.length (1 or 2), and the value is null between initAppTraffic and the next
	 * refresh.
	 */
	public long[] getSystemAppMobileTraffic(int slot) {
		return mMobileSets[slot].mTotalSystemTraffic;
	}

	public long[] getSystemAppWifiTraffic() {
		return mWifiSet.mTotalSystemTraffic;
	}
	
    /**
     * Returns the per-period totals stored under UID_TOTAL_BYTES, or null while no summary has
     * been built for the slot.
     */
    public AppDataUsage[] getMobileTotalUsedBytes(int slot) {
        return mMobileSets[slot].mAllStats != null ? mMobileSets[slot].mAllStats.get(DataUsageConstants.UID_TOTAL_BYTES) : null;
    }

    public AppDataUsage[] getWifiTotalUsedBytes() {
        return mWifiSet.mAllStats.get(DataUsageConstants.UID_TOTAL_BYTES);
    }
	
	/**
	 * The system totals restart from zero here because applyStatisticToApp only adds to them. An
	 * entry whose uid was already seen is skipped, so a shared uid counts once toward the totals
	 * and only its first AppInfo gets this refresh's figures.
	 */
	private void applyAllStatisticToAppList(ArrayList<AppInfo> appInfos) {
		mMobileSets[0].mTotalSystemTraffic= new long[3];
		if(DeviceUtil.IS_HONGMI){			
			mMobileSets[1].mTotalSystemTraffic= new long[3];
		}		
		mWifiSet.mTotalSystemTraffic= new long[3];
		
		final HashSet <Integer> uids = new HashSet<Integer>();
		for (AppInfo appInfo : appInfos) {
			if (!uids.contains(Integer.valueOf(appInfo.uid))) {				
				applyMobileAndWifiStatisticToApp(appInfo);	
				applyBackAndForegroundStatisticToApp(appInfo);
				uids.add(Integer.valueOf(appInfo.uid));
			}
		}
	}
	
	private void applyMobileAndWifiStatisticToApp(AppInfo appInfo) {
        applyStatisticToApp(mWifiSet, appInfo, appInfo.mWifi);
	    applyStatisticToApp(mMobileSets[0], appInfo, appInfo.mMobiles[0]);
	    if(DeviceUtil.IS_HONGMI){
	    	applyStatisticToApp(mMobileSets[1], appInfo, appInfo.mMobiles[1]);
	    }
	   
	}
	/**
	 * Skipped when the set has no summaries (for example, a slot without a template), which leaves
	 * the earlier values in appStatistic. Example: two system apps with month totals of 500 and
	 * 300 bytes make mTotalSystemTraffic[2] equal to 800.
	 */
	private void applyStatisticToApp(AppDataUsageSet appDataUsageSet, AppInfo appInfo, AppInfo.AppStatistic appStatistic){
		if (appDataUsageSet != null && appDataUsageSet.mAllStats != null) {
		    // An app missing from this summary gets zeros, not the figures of an earlier one.
		    AppDataUsage[] items = appDataUsageSet.mAllStats.get(appInfo.uid, buildAppUsageItems());
		    for (int i = 0; i < 3; i++) {
		        appStatistic.mRxBytes[i] = items[i].getRxBytes();
		        appStatistic.mTxBytes[i] = items[i].getTxBytes();
		        appStatistic.mTotalBytes[i] = items[i].getTotal();
		        if (appInfo.isSystemApp) {
		        	appDataUsageSet.mTotalSystemTraffic[i] += appStatistic.mTotalBytes[i];
		        }
		    }
		}
	}
	
    private void applyBackAndForegroundStatisticToApp(final AppInfo appInfo) {
        applyWifiBackAndForegroundStatisticToApp(appInfo);
        applyMobileBackAndForegroundStatisticToApp(appInfo,0);
        if(DeviceUtil.IS_HONGMI){
        	applyMobileBackAndForegroundStatisticToApp(appInfo,1);
        }
    }
    
    /**
     * Foreground bytes come from SET_FOREGROUND histories and background bytes from SET_DEFAULT,
     * stored per period. A missing uid reads as zeros.
     */
    public void applyMobileBackAndForegroundStatisticToApp(AppInfo appInfo,int slot) {
        if (mMobileSets[slot].mForStats != null) {
            AppDataUsage[] items = mMobileSets[slot].mForStats.get(appInfo.uid, buildAppUsageItems());
            long[] foregroundBytes = appInfo.mMobiles[slot].mForegroundBytes;
            for (int i = 0; i < 3; i++) {
                foregroundBytes[i] = items[i].getTotal();
            }
        }

        if (mMobileSets[slot].mBacStats != null) {
            AppDataUsage[] items = mMobileSets[slot].mBacStats.get(appInfo.uid, buildAppUsageItems());
            long[] backgroundBytes = appInfo.mMobiles[slot].mBackgroundBytes;
            for (int i = 0; i < 3; i++) {
                backgroundBytes[i] = items[i].getTotal();
            }
        }
    }

    public void applyWifiBackAndForegroundStatisticToApp(final AppInfo appInfo) {
        if (mWifiSet.mForStats != null) {
            AppDataUsage[] items = mWifiSet.mForStats.get(appInfo.uid, buildAppUsageItems());
            long[] foregroundBytes = appInfo.mWifi.mForegroundBytes;
            for (int i = 0; i < 3; i++) {
                foregroundBytes[i] = items[i].getTotal();
            }
        }

        if (mWifiSet.mBacStats != null) {
            AppDataUsage[] items = mWifiSet.mBacStats.get(appInfo.uid, buildAppUsageItems());
            long[] backgroundBytes = appInfo.mWifi.mBackgroundBytes;
            for (int i = 0; i < 3; i++) {
                backgroundBytes[i] = items[i].getTotal();
            }
        }
    }
	
	/**
	 * The summaries must run first because they fill allUids, and the history step queries only
	 * those uids. An exception from the history step leaves the sets with whatever
	 * foreground/background maps they held before.
	 */
	private void buildAppTotalTraffic(){
		if(mStatsSession==null) return;
		final HashSet<Integer> allUids = new HashSet<Integer>(256);
		try {
			buildMobileAndWifiDataUsage(allUids);
			buildBackAndForegroundHistory(allUids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	 private void buildMobileAndWifiDataUsage(final HashSet<Integer> allUids) {
		 buildDataUsage(allUids,mMobileSets[0],mMobileTemplates[0]);
		 buildDataUsage(allUids,mWifiSet,mWifiTemplate);	
		 if(DeviceUtil.IS_HONGMI){
			 buildDataUsage(allUids,mMobileSets[1],mMobileTemplates[1]);
		 }
		
	 }
	 
	 /**
	  * Queries one summary for each of the three periods into a fresh map and assigns it only
	  * after all three succeed. On an exception, the set keeps its previous map.
	  */
	 private void buildDataUsage(final HashSet<Integer> allUids,AppDataUsageSet appDataUsageSet,NetworkTemplate template){
		 if (allUids == null || appDataUsageSet == null || template == null) {
			 return;
		 }
		 NetworkStats summaryStats;
		 try {
			 final NetworkStats.Entry val = new NetworkStats.Entry();
			 final SparseArray<AppDataUsage[]> allStats = new SparseArray<AppDataUsage[]>(256);		
			 for (int i = 0; i < 3; i++) {
				 summaryStats = mStatsSession.getSummaryForAllUid(template, mBeginTime[i], mEndTime[i], false);
				 if (summaryStats != null) {
					 buildNetworkStats(true, allStats, summaryStats, i,val,allUids);
				 }
			 }
			 appDataUsageSet.mAllStats = allStats;
		 } catch (Exception e) {
			 e.printStackTrace();
		 } 	 
		 
	 }

	 /**
	  * Each uid is queried once for each template and set, and then sliced into the three periods.
	  * The four maps are assigned only after every uid is done.
	  */
	 private void buildBackAndForegroundHistory(final HashSet<Integer> allUids) throws Exception {
			final SparseArray<AppDataUsage[]> mobileForegroundAppStats = new SparseArray<AppDataUsage[]>(256);
			final SparseArray<AppDataUsage[]> mobileBackgroundAppStats = new SparseArray<AppDataUsage[]>(256);
			final SparseArray<AppDataUsage[]> wifiForegroundAppStats = new SparseArray<AppDataUsage[]>(256);
			final SparseArray<AppDataUsage[]> wifiBackgroundAppStats = new SparseArray<AppDataUsage[]>(256);
			// One entry object is reused for every getValues call to avoid allocating one per
			// query.
			final NetworkStatsHistory.Entry historyEntry = new NetworkStatsHistory.Entry(0, 0, 0, 0, 0, 0, 0);
	        for (Integer uid : allUids) {
	            final NetworkStatsHistory foregroundMobileHistory = mStatsSession.getHistoryForUid(mMobileTemplates[0],
	                    uid.intValue(), NetworkStats.SET_FOREGROUND, NetworkStats.TAG_NONE,
	                    NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);
	            final NetworkStatsHistory backgroundMobileHistory = mStatsSession.getHistoryForUid(mMobileTemplates[0],
	                    uid.intValue(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
	                    NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);

	            final NetworkStatsHistory foregroundWifiHistory = mStatsSession.getHistoryForUid(mWifiTemplate,
	                    uid.intValue(), NetworkStats.SET_FOREGROUND, NetworkStats.TAG_NONE,
	                    NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);
	            final NetworkStatsHistory backgroundWifiHistory = mStatsSession.getHistoryForUid(mWifiTemplate,
	                    uid.intValue(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
	                    NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);
	            for (int i = 0; i < 3; i++) {
	              buildNetworkHistory(mobileForegroundAppStats, uid,
	                        foregroundMobileHistory, mBeginTime[i], mEndTime[i], i, historyEntry);

	                buildNetworkHistory(mobileBackgroundAppStats, uid,
	                        backgroundMobileHistory, mBeginTime[i], mEndTime[i], i, historyEntry);

	                 buildNetworkHistory(wifiForegroundAppStats, uid,
	                         foregroundWifiHistory, mBeginTime[i], mEndTime[i], i, historyEntry);

	                 buildNetworkHistory(wifiBackgroundAppStats, uid,
	                         backgroundWifiHistory, mBeginTime[i], mEndTime[i], i, historyEntry);	                
	            }
	        }
	        mMobileSets[0].mForStats = mobileForegroundAppStats;
	        mMobileSets[0].mBacStats = mobileBackgroundAppStats;
	        mWifiSet.mForStats = wifiForegroundAppStats;
	        mWifiSet.mBacStats = wifiBackgroundAppStats;
	        if(DeviceUtil.IS_HONGMI){
	        	final SparseArray<AppDataUsage[]> mobileForegroundAppStats_card2 = new SparseArray<AppDataUsage[]>(256);
	        	final SparseArray<AppDataUsage[]> mobileBackgroundAppStats_card2 = new SparseArray<AppDataUsage[]>(256);
	        	// The same shape as the loop above, but against the slot-1 template only.
	        	for (Integer uid : allUids) {
	        		final NetworkStatsHistory foregroundMobileHistory = mStatsSession.getHistoryForUid(mMobileTemplates[1],
	        				uid.intValue(), NetworkStats.SET_FOREGROUND, NetworkStats.TAG_NONE,
	        				NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);
		            final NetworkStatsHistory backgroundMobileHistory = mStatsSession.getHistoryForUid(mMobileTemplates[1],
		            		uid.intValue(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
		            		NetworkStatsHistory.FIELD_RX_BYTES | NetworkStatsHistory.FIELD_TX_BYTES);			
	        		
	        		for (int i = 0; i < 3; i++) {
		                buildNetworkHistory(mobileForegroundAppStats_card2, uid,
		                		foregroundMobileHistory, mBeginTime[i], mEndTime[i], i, historyEntry);

		                buildNetworkHistory(mobileBackgroundAppStats_card2, uid,
		                		backgroundMobileHistory, mBeginTime[i], mEndTime[i], i, historyEntry);

		            }								
				}
	        	mMobileSets[1].mForStats = mobileForegroundAppStats_card2;
	        	mMobileSets[1].mBacStats = mobileBackgroundAppStats_card2;
	        }			
	        
		}
	 
	 /**
	  * Creates the uid's items even when history is null, so every uid in allUids gets an entry,
	  * possibly all zeros. type selects the period slot that the range's rx and tx are added to.
	  */
	 private void buildNetworkHistory(SparseArray<AppDataUsage[]> allStats,
				Integer uid, NetworkStatsHistory history,
				long beginTime, long endTime, int type, NetworkStatsHistory.Entry historyEntry) {
			AppDataUsage[] items = allStats.get(uid.intValue());
			if (items == null) {
				items = buildAppUsageItems();
				allStats.put(uid.intValue(), items);
			}
			if (history != null) {
				historyEntry = history.getValues(beginTime, endTime, historyEntry);
				AppDataUsage item = items[type];
				if (item != null) {
					item.addRxBytes(historyEntry.rxBytes);
					item.addTxBytes(historyEntry.txBytes);
				}
			}
		}
	 
	 /**
	  * Adds each row to its uid's slot for the period and keeps a running sum over all rows. Rows
	  * repeating a uid accumulate: rows for uid 10050 with rx 100 and rx 50 give 150 for that
	  * period.
	  */
	 private void buildNetworkStats(boolean isMobile,
				SparseArray<AppDataUsage[]> sparseArray,
				NetworkStats networkStats, int type, NetworkStats.Entry val, final HashSet<Integer> allUids) {
			if (networkStats != null && networkStats.size() != 0) {
				int uid = DataUsageConstants.UID_INVALID;
				long sysTxBytes = 0L;
				long sysRxBytes = 0L;
				final int uidCount = networkStats.size();
				AppDataUsage[] usages = null;
				AppDataUsage usage = null;
				for (int i = 0; i < uidCount; i++) {
					// val is reused across rows; getValues fills it in and returns it.
					val = networkStats.getValues(i, val);
					if (val == null) {
						continue;
					}
					uid = val.uid;
					// Uids outside the app range, except removed apps (-4), are grouped under -2
					if (uid > DataUsageConstants.UID_MAX_IN_THEORY || uid < DataUsageConstants.UID_MIN_IN_THEORY) {
						if (uid != DataUsageConstants.UID_UNSTALLED) {
							uid = DataUsageConstants.UID_INVALID;
						}
					}
					usages = sparseArray.get(uid);
					if (usages == null) {
						usages = buildAppUsageItems();
						sparseArray.put(uid, usages);
					}
					usage = usages[type];
					usage.addTxBytes(val.txBytes);
					usage.addRxBytes(val.rxBytes);
					sysTxBytes += val.txBytes;
					sysRxBytes += val.rxBytes;

					// The grouped uid is recorded, so the history step queries the group key and
					// not the original uid.
					allUids.add(uid);
				}
				// The -1 entry holds the total over all uids
				if (type == 2 && isMobile) {
					usages = sparseArray.get(DataUsageConstants.UID_TOTAL_BYTES);
					if (usages == null) {
						usages = buildAppUsageItems();
						sparseArray.put(DataUsageConstants.UID_TOTAL_BYTES, usages);
					}
					usage = usages[type];
					if (usage != null) {
						usage.addTxBytes(sysTxBytes);
						usage.addRxBytes(sysRxBytes);
					}
				} else {
					usages = sparseArray.get(DataUsageConstants.UID_TOTAL_BYTES);
					if (usages == null) {
						usages = buildAppUsageItems();
						sparseArray.put(DataUsageConstants.UID_TOTAL_BYTES, usages);
					}
					usage = usages[type];
					if (usage != null) {
						usage.addTxBytes(sysTxBytes);
						usage.addRxBytes(sysRxBytes);
					}
				}
			}
		}
	 
	 /**
	  * Each call makes three new objects, so additions for one uid never reach another. Lookups
	  * also use it as the all-zero default for a missing uid.
	  */
	 private AppDataUsage[] buildAppUsageItems() {
		 final AppDataUsage[] updateBytes = new AppDataUsage[3];
		 for (int i = 0; i < updateBytes.length; i++) {
		    	updateBytes [i] = new AppDataUsage();
	     }
		 return updateBytes;
	 }

	 /**
	  * Returns null when the slot has no subscriber id (null or empty), and the callers treat that
	  * slot as having no data.
	  */
	 private NetworkTemplate getMobileNetworkTemplate(int slot) {
		 final SimCardHelper simCardHelper =  SimCardHelper.getInstance(getApplicationContext());
		 final String subscriberId = simCardHelper.getSimImsi(slot);
		 return TextUtils.isEmpty(subscriberId) ? null : NetworkTemplate.buildTemplateMobileAll(subscriberId);
	 }
	 
	/**
	 * All messages run on mHandlerThread, so an app-list rebuild and a refresh never run at the
	 * same time.
	 */
	private final class UpdateAppTrafficHandler extends Handler {		
		public UpdateAppTrafficHandler(Looper looper) {
			super(looper);
		}
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_REFRESH_USAGE:
					refreshAppTrafficLocked();
					// Listeners are called after mLock is released, on the handler thread.
					broadcastTrafficUpdate();
				break;
				case MSG_APP_LIST_UPDATED:
					initAppTraffic();
				break;
			}
		};
	}
	
	public interface TrafficStatisticListener{
		public void onAppTrafficStatisticUpdated();
	}
	
	/**
	 * Null or already registered listeners are ignored. If a result is ready, the new listener is
	 * called at once on the caller's thread while the lock on mListeners is held.
	 */
	public void registerLisener(TrafficStatisticListener listener){
		synchronized (mListeners) {
			if (listener != null && !mListeners.contains(listener)) {
				mListeners.add(listener);
				if (mReady) {					
					listener.onAppTrafficStatisticUpdated();
				}
			}
		}
	}
	
	public void unRegisterLisener(TrafficStatisticListener listener){
		synchronized (mListeners) {
			if (listener != null && mListeners.contains(listener)) {
				mListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Runs on the handler thread while holding the lock on mListeners, so a registration from
	 * another thread waits until every listener has returned.
	 */
	private void broadcastTrafficUpdate(){
		synchronized (mListeners) {
			for(TrafficStatisticListener listener:mListeners){
				listener.onAppTrafficStatisticUpdated();
			}
		}
	}
	
	
}
