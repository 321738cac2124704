/*
 * Checks the per-app traffic tables that TrafficStatisticService builds from
 * MiuiNetworkSessionStats records. Each table has three periods (yesterday, today, month) and
 * splits traffic into mobile per slot (a SIM's IMSI) and Wi-Fi (a null IMSI), into foreground and
 * background, and into system-apps and removed-apps rows. setUp installs apps and seeds records,
 * and each test inserts its SIMs before starting the service. The listener releases a semaphore on
 * each refresh and tests wait on it, so every check reads data from a completed refresh.
 */
package com.miui.networkassistant.service.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.NetworkStats;
import android.net.TrafficStats;

import com.miui.net.MiuiNetworkSessionStats;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.model.DataUsageConstants;
import com.miui.networkassistant.utils.DateUtil;
import com.miui.networkassistant.utils.DeviceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatisticServiceTest {
    /**
     * Foreground-set records fill the foreground figures, and default-set records fill the
     * background ones.
     */
    private static final int FG = NetworkStats.SET_FOREGROUND;
    private static final int BG = NetworkStats.SET_DEFAULT;
    private static final String IMSI = "460001111111111";
    private static final String IMSI2 = "460002222222222";

    /**
     * Starts with no permits; each refresh adds one, and awaitRefresh takes one or fails after 10
     * s.
     */
    private final Semaphore mRefreshes = new Semaphore(0);
    /**
     * One second after yesterday's midnight, and one millisecond after today's midnight, keep both
     * records inside their days.
     */
    private final long mYesterday = DateUtil.getYesterdayTimeMillis() + 1000;
    private final long mToday = DateUtil.getTodayTimeMillis() + 1;
    /** The 1st of this month at midnight. */
    private final long mMonthBegin = monthBegin();
    /** Month figures hold yesterday's unless the month began today. */
    private final long mYesterdayInMonth = DateUtil.getYesterdayTimeMillis() >= mMonthBegin ? 1 : 0;
    private TrafficStatisticService mService;

    @Before
    public void setUp() {
        MiuiNetworkSessionStats.clearRecords();
        // The third argument marks a system app: sync and store show up in the system list and in
        // the system-apps row.
        AppHost.installApp("com.example.browser", 10010, false);
        AppHost.installApp("com.example.sync", 10020, true);
        AppHost.installApp("com.example.store", 10021, true);
        // Shares sync's uid: its traffic counts once in the system-apps row.
        AppHost.installApp("com.example.syncui", 10020, true);
        record(10010, FG, IMSI, mToday, 100, 10);
        record(10010, BG, IMSI, mYesterday, 200, 20);
        // A null IMSI makes this the browser's Wi-Fi traffic.
        record(10010, FG, null, mToday, 1000, 0);
        // before this month, and before yesterday
        record(10010, FG, IMSI, Math.min(mMonthBegin, DateUtil.getYesterdayTimeMillis()) - 1, 5000, 0);
        record(10020, BG, IMSI, mToday, 300, 0);
        record(10020, BG, null, mYesterday, 40, 0);
        record(10021, FG, IMSI, mToday, 7, 0);
        // Removed-uid traffic totals 50 + 5 = 55 and fills the removed-apps row.
        record(TrafficStats.UID_REMOVED, BG, IMSI, mToday, 50, 5);
        // The system uid counts toward the slot total but not toward the system-apps row, which is
        // only 300 + 7 = 307.
        record(DataUsageConstants.UID_SYSTEM, BG, IMSI, mToday, 9, 0);
    }

    private static long monthBegin() {
        Calendar calendar = Calendar.getInstance();
        // set(...) does not touch milliseconds, hence the separate reset below.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static void record(int uid, int set, String imsi, long time, long rx, long tx) {
        MiuiNetworkSessionStats.addRecord(uid, set, imsi, time, rx, tx);
    }

    /**
     * Returns only after the first refresh has reached the listener.
     */
    private void startService() throws InterruptedException {
        mService = AppHost.createBoundService(TrafficStatisticService.class);
        mService.registerLisener(mRefreshes::release);
        awaitRefresh();
    }

    private void awaitRefresh() throws InterruptedException {
        assertTrue("no refresh", mRefreshes.tryAcquire(10, TimeUnit.SECONDS));
    }

    /**
     * Returns null when the package is missing from the list.
     */
    private static AppInfo find(List<AppInfo> apps, String packageName) {
        for (AppInfo app : apps) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Builds [yesterday, today, month]. On the 15th, periods(220, 110) is {220, 110, 330}; on the
     * 1st it is {220, 110, 110}. The record from before the month never counts.
     */
    private long[] periods(long yesterday, long today) {
        return new long[] { yesterday, today, today + yesterday * mYesterdayInMonth };
    }

    @Test
    public void listsEachAppsTrafficPerPeriodAndNetworkWithSystemAndRemovedRows() throws Exception {
        AppHost.insertSims(IMSI);
        startService();
        List<AppInfo> apps = mService.getNonSystemAppsListLocked();

        AppInfo browser = find(apps, "com.example.browser");
        // Yesterday is 200 + 20 = 220 and today is 100 + 10 = 110; sums are rx plus tx.
        assertArrayEquals(periods(220, 110), browser.mMobiles[0].mTotalBytes);
        assertArrayEquals(periods(200, 100), browser.mMobiles[0].mRxBytes);
        assertArrayEquals(periods(0, 110), browser.mMobiles[0].mForegroundBytes);
        assertArrayEquals(periods(220, 0), browser.mMobiles[0].mBackgroundBytes);
        assertArrayEquals(periods(0, 1000), browser.mWifi.mTotalBytes);

        // The system-apps row comes first and the removed-apps row second.
        AppInfo system = apps.get(0);
        assertEquals("System apps", system.lable);
        assertArrayEquals(periods(0, 307), system.mMobiles[0].mTotalBytes);
        // Sync's null-IMSI record from yesterday makes 40 of Wi-Fi traffic.
        assertArrayEquals(periods(40, 0), system.mWifi.mTotalBytes);
        AppInfo removed = apps.get(1);
        assertEquals(DataUsageConstants.UID_UNSTALLED, removed.uid);
        assertArrayEquals(periods(0, 55), removed.mMobiles[0].mTotalBytes);

        // System apps are missing from the non-system list and appear in the system list instead.
        assertNull(find(apps, "com.example.sync"));
        assertArrayEquals(periods(0, 300), find(mService.getSystemAppListLocked(), "com.example.sync").mMobiles[0].mTotalBytes);
        // All uids, the system uid 1000 among them.
        assertEquals(110 + 300 + 7 + 55 + 9, mService.getMobileTotalUsedBytes(0)[1].getTotal());
    }

    @Test
    @Config(instrumentedPackages = "com.miui.networkassistant.utils.DeviceUtil")
    public void secondSlotHasItsOwnMobileFigures() throws Exception {
        // Reset in finally, so later tests see false even if the start fails; the flag is set only
        // while the service starts.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "IS_HONGMI", true);
        AppHost.insertSims(IMSI, IMSI2);
        // This slot-1 traffic, 70 + 7 = 77, must stay out of slot 0's figures.
        record(10010, FG, IMSI2, mToday, 70, 7);
        record(10021, BG, IMSI2, mToday, 3, 0);
        try {
            startService();
        } finally {
            ReflectionHelpers.setStaticField(DeviceUtil.class, "IS_HONGMI", false);
        }
        AppInfo browser = find(mService.getNonSystemAppsListLocked(), "com.example.browser");
        assertArrayEquals(periods(220, 110), browser.mMobiles[0].mTotalBytes);
        assertArrayEquals(periods(0, 77), browser.mMobiles[1].mTotalBytes);
        assertArrayEquals(periods(0, 77), browser.mMobiles[1].mForegroundBytes);
        // Only store's 3 on the second SIM counts as system-app traffic on slot 1.
        assertArrayEquals(periods(0, 3), mService.getSystemAppMobileTraffic(1));
    }

    @Test
    public void listenersGetTheRefreshesAfterAnInstallAndEveryTwoMinutes() throws Exception {
        AppHost.insertSims(IMSI);
        startService();
        // The record exists before the install, so the refresh after the install already shows
        // 600.
        record(10030, FG, null, mToday, 600, 0);
        AppHost.installApp("com.example.maps", 10030, false);
        awaitMapsWifiToday(600);

        record(10030, FG, null, mToday, 400, 0);
        // Moving the clock forward two minutes triggers the periodic refresh, which adds the new
        // 400 for 1000 in all.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        awaitMapsWifiToday(1000);
    }

    @Test
    public void anUninstalledAppsTrafficMovesToTheRemovedAppsRow() throws Exception {
        AppHost.insertSims(IMSI);
        startService();
        // Several refreshes may pass before the browser's 110 of today's mobile traffic joins the
        // removed row's 55.
        AppHost.uninstallApp("com.example.browser", 10010);
        for (int i = 0; i < 3; i++) {
            awaitRefresh();
            List<AppInfo> apps = mService.getNonSystemAppsListLocked();
            if (find(apps, "com.example.browser") == null && apps.get(1).mMobiles[0].mTotalBytes[1] == 55 + 110) {
                return;
            }
        }
        fail("no removed-apps row with the browser's traffic");
    }

    /** Waits through the listener's calls until a refresh shows the figure. */
    private void awaitMapsWifiToday(long bytes) throws InterruptedException {
        // Up to three refreshes are taken, because one may come before the new figure is counted.
        for (int i = 0; i < 3; i++) {
            awaitRefresh();
            AppInfo maps = find(mService.getNonSystemAppsListLocked(), "com.example.maps");
            if (maps != null && maps.mWifi.mTotalBytes[1] == bytes) {
                return;
            }
        }
        fail("no refresh with " + bytes);
    }

    @Test
    public void appsGoneFromTheNewSummaryShowZeroAndADestroyedServiceRefreshesNoMore() throws Exception {
        AppHost.insertSims(IMSI);
        startService();
        // With all records gone, apps already in the table stay listed but show zero in every
        // period.
        MiuiNetworkSessionStats.clearRecords();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        awaitRefresh();
        List<AppInfo> apps = mService.getNonSystemAppsListLocked();
        AppInfo browser = find(apps, "com.example.browser");
        assertArrayEquals(new long[3], browser.mMobiles[0].mTotalBytes);
        assertArrayEquals(new long[3], browser.mMobiles[0].mBackgroundBytes);
        assertArrayEquals(new long[3], browser.mWifi.mForegroundBytes);
        assertArrayEquals(new long[3], apps.get(0).mMobiles[0].mTotalBytes);

        // After onDestroy, another two minutes must bring no refresh within one second.
        mService.onDestroy();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertFalse(mRefreshes.tryAcquire(1, TimeUnit.SECONDS));
    }
}
