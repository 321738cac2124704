/*
 * Lists the installed packages that request the INTERNET permission. It loads them on first access
 * and again whenever a package is added or removed. One load builds four views at once: all apps,
 * non-system apps, system apps, and a map by package name. The views are swapped in together under
 * the instance lock, so each getter returns a matching snapshot. Listeners are called after every
 * reload, and a listener that registers is called right away.
 */
package com.miui.networkassistant.monitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.miui.networkassistant.model.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The installed apps that may use the network (those that request INTERNET), read from the
 * PackageManager and read again when a package is added or removed.
 */
public class MonitorCenter {

    public interface MonitorCenterListener {
        void onAppListUpdated();
    }

    private static MonitorCenter sInstance;

    private final Context mContext;
    /**
     * Guarded by its own lock, not the instance lock that guards the app lists, so registering or
     * notifying never waits on a package scan.
     */
    private final ArrayList<MonitorCenterListener> mListeners = new ArrayList<MonitorCenterListener>();
    private ArrayList<AppInfo> mFilteredAppInfos;
    private ArrayList<AppInfo> mNonSystemApps;
    private ArrayList<AppInfo> mSystemApps;
    private HashMap<String, AppInfo> mAppsMap;

    /**
     * Registered without a handler, so it runs on the main thread, where the full package scan
     * then happens.
     */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadApps();
            notifyListeners();
        }
    };

    private MonitorCenter(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, and without this scheme the filter would
        // not match them.
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, filter);
    }

    public static synchronized MonitorCenter getInstance(Context context) {
        // Same reuse rule as SimCardHelper: only a different application context builds a new
        // instance and registers another receiver.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new MonitorCenter(context.getApplicationContext());
        }
        return sInstance;
    }

    private synchronized void loadApps() {
        PackageManager pm = mContext.getPackageManager();
        ArrayList<AppInfo> all = new ArrayList<AppInfo>();
        ArrayList<AppInfo> nonSystem = new ArrayList<AppInfo>();
        ArrayList<AppInfo> system = new ArrayList<AppInfo>();
        HashMap<String, AppInfo> map = new HashMap<String, AppInfo>();
        // GET_PERMISSIONS fills requestedPermissions; without it the array is null and every
        // package would be skipped.
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // Skips packages that lack application info, request no permissions, or do not request
            // INTERNET.
            if (info.applicationInfo == null || info.requestedPermissions == null
                    || !Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET)) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.packageName = info.packageName;
            app.lable = info.applicationInfo.loadLabel(pm);
            app.uid = info.applicationInfo.uid;
            app.isSystemApp = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            all.add(app);
            (app.isSystemApp ? system : nonSystem).add(app);
            // Keyed by package name, so packages that share a uid still get separate entries.
            map.put(app.packageName, app);
        }
        // Fields are assigned only after the loop finishes, and the old lists are replaced, not
        // changed, so a list returned earlier never sees a half-built state.
        mFilteredAppInfos = all;
        mNonSystemApps = nonSystem;
        mSystemApps = system;
        mAppsMap = map;
    }

    private synchronized void ensureLoaded() {
        // Null only before the first load. An empty result still counts as loaded, so a device
        // with no matching apps is not rescanned on every call.
        if (mFilteredAppInfos == null) {
            loadApps();
        }
    }

    private void notifyListeners() {
        ArrayList<MonitorCenterListener> listeners;
        synchronized (mListeners) {
            // Iterating a copy lets a listener unregister itself during its callback, and the
            // callbacks run outside the lock.
            listeners = new ArrayList<MonitorCenterListener>(mListeners);
        }
        for (MonitorCenterListener listener : listeners) {
            listener.onAppListUpdated();
        }
    }

    /** Calls the listener at once with the loaded list, and again on each package change. */
    public void registerLisener(MonitorCenterListener listener) {
        synchronized (mListeners) {
            // A null or already registered listener is ignored and gets no immediate callback.
            if (listener == null || mListeners.contains(listener)) {
                return;
            }
            mListeners.add(listener);
        }
        // Runs on the caller's thread, which may have to do the first full scan before the
        // immediate callback.
        ensureLoaded();
        listener.onAppListUpdated();
    }

    public void unRegisterLisener(MonitorCenterListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public synchronized ArrayList<AppInfo> getFilteredAppInfosList() {
        ensureLoaded();
        return mFilteredAppInfos;
    }

    public synchronized ArrayList<AppInfo> getNonSystemAppList() {
        ensureLoaded();
        return mNonSystemApps;
    }

    public synchronized ArrayList<AppInfo> getSystemAppList() {
        ensureLoaded();
        return mSystemApps;
    }

    /**
     * Returns the same list as getFilteredAppInfosList.
     */
    public synchronized ArrayList<AppInfo> getNetworkAccessedAppList() {
        ensureLoaded();
        return mFilteredAppInfos;
    }

    /**
     * Values are the same AppInfo objects held in the lists.
     */
    public synchronized HashMap<String, AppInfo> getNetworkAccessedAppsMap() {
        ensureLoaded();
        return mAppsMap;
    }
}
