/*
 * Exercises the traffic saving manager inside TrafficManageService against fake saving, white-list
 * and analytics pieces held by AppHost. setUp resets cached singletons, puts a SIM in slot 0,
 * makes mobile the active network, seeds per-app saving records and only then starts the services.
 * Each test gets the binder from onBind. State callbacks arrive on a delay and other work may
 * finish later, so tests either advance the main looper with idle() or poll with await(),
 * sometimes after a fixed sleep. Checks cover notifications, toasts, the service's saving state,
 * directed apps and hosts, and recorded analytics events.
 */
package com.miui.networkassistant.service.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.networkassistant.R;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.model.CommonConfig;
import com.miui.networkassistant.utils.DateUtil;
import com.miui.networkassistant.utils.FormatBytesUtil;
import com.opera.max.sdk.saving.SavingService;

import miui.analytics.XiaomiAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrafficSavingManagerTest {

    private static final String IMSI = "460001234567890";
    private static final long MB = 1024 * 1024;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;
    private TrafficManageService.TrafficManageBinder mBinder;

    @Before
    public void setUp() throws Exception {
        // Clearing both singletons keeps config values such as the white-list update time, and
        // already recorded events, from carrying over from an earlier test.
        ReflectionHelpers.setStaticField(CommonConfig.class, "sInstance", null);
        ReflectionHelpers.setStaticField(XiaomiAnalytics.class, "sInstance", null);
        AppHost.insertSims(IMSI);
        // The network is mobile from the start; the white-list tests switch to Wi-Fi later.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // prepare() comes before the records and startServices(), so the services start with the
        // seeded data already there; the daily tracking tests depend on this.
        mHost = AppHost.prepare();
        // The fourth argument is the figure the tests expect summed: 3 MB today for news and 2 MB
        // yesterday for video give the notification's 5 MB and the 2 MB analytics event.
        mHost.trafficService.addRecord(IMSI, "com.example.news", System.currentTimeMillis() - 1000, 3 * MB, 5 * MB);
        mHost.trafficService.addRecord(IMSI, "com.example.video", DateUtil.getYesterdayTimeMillis() + 1000, 2 * MB, MB);
        // The same package on a different IMSI, today, must stay out of this SIM's figures.
        mHost.trafficService.addRecord("460009999999999", "com.example.video", System.currentTimeMillis() - 1000, 7 * MB, MB);
        // the saving services connect, and the IMSI is handed on at once
        mHost.startServices();
        mBinder = (TrafficManageService.TrafficManageBinder) mHost.trafficManageService.onBind(null);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private void setNetwork(int type) {
        // Arguments: detailed state, network type, subtype 0, available, connected.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** State callbacks reach the manager 100 ms late. */
    private static void idle() {
        // 200 ms of looper time covers the 100 ms callback delay with room to spare.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private List<Notification> notifications() {
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Polls for at most 100 × 50 ms = 5 s of real time, then asserts once more so a timeout fails
     * the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private void networkChanged() {
        // Idling after the broadcast delivers it to the receivers registered on the main looper.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startAndStopSetTheStateTheNotificationAndOneToastEach() {
        mBinder.startTrafficSaving();
        idle();
        // State 1 goes with isTrafficSavingStarted true here, and state 2 after the stop goes with
        // false.
        assertEquals(1, mHost.savingService.getSavingState());
        assertTrue(mBinder.isTrafficSavingStarted());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(mApp.getString(R.string.traffic_saving_notify_start_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // this month's saving of this SIM only
        long yesterday = DateUtil.getYesterdayTimeMillis() >= DateUtil.getThisMonthBeginTimeMillis(1) ? 2 * MB : 0;
        assertEquals(mApp.getString(R.string.traffic_saving_notify_start_content, FormatBytesUtil.formatBytes(3 * MB + yesterday, 1)),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(mApp.getString(R.string.traffic_saving_toast_start_mobile), ShadowToast.getTextOfLatestToast());

        // Refreshing updates the notification without another toast, so the count stays at one.
        mBinder.refreshTrafficSavingNotify();
        idle();
        assertEquals(1, ShadowToast.shownToastCount());

        mBinder.stopTrafficSaving();
        idle();
        assertEquals(2, mHost.savingService.getSavingState());
        assertFalse(mBinder.isTrafficSavingStarted());
        assertTrue(notifications().isEmpty());
        assertEquals(mApp.getString(R.string.traffic_saving_toast_stop), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void state4RerunsTunmanAndRestartsSavingWithoutToast() throws Exception {
        mBinder.startTrafficSaving();
        idle();
        // Deleting the file first means that finding it again proves it was written after
        // tunnelLost.
        final File tunman = new File(mApp.getFilesDir(), "tunman");
        tunman.delete();
        mHost.savingService.tunnelLost();
        // Two idles: one for the delayed state callback and one for the callback of the restart
        // that follows it.
        idle();
        idle();
        assertEquals(1, mHost.savingService.getSavingState());
        assertEquals(1, notifications().size());
        // The restart shows no toast, so only the toast from the initial start is counted.
        assertEquals(1, ShadowToast.shownToastCount());
        // Polled, because the file may appear only after the looper work has finished.
        await(tunman::exists);
    }

    @Test
    public void lostConnectionResetsAndRebindsAndRestartsSaving() {
        mBinder.startTrafficSaving();
        idle();
        // Kept so the test can check that a different service instance is bound after
        // reconnecting.
        SavingService lost = mHost.savingService;
        // Provides a fresh saving service for the manager to rebind to.
        mHost.installSavingApp();
        mHost.trafficManageService.mTrafficSavingManager.mSavingServiceConnection.onServiceDisconnected(
                new ComponentName("com.trafficctr.miui", "com.opera.max.sdk.saving.SavingService"));
        // Runs only the next task: the notification is already gone at that point, before the
        // rebind and restart that idle() then runs.
        shadowOf(mApp.getMainLooper()).runOneTask();
        assertTrue(notifications().isEmpty());
        idle();
        assertEquals(1, mHost.savingService.getSavingState());
        assertEquals(1, notifications().size());
        assertTrue(lost != mHost.savingService);
    }

    @Test
    public void onWifiTheServersWhiteListReplacesTheDirectedOnesOnceADay() throws Exception {
        // A pre-existing directed host that the server's list must replace on Wi-Fi.
        mHost.savingService.addDirectedHost("old.example.com");
        mHost.savingWhiteList.setWhiteList(Arrays.asList("com.example.news"), Arrays.asList("cdn.example.com"));
        // On mobile the list is not applied; the 300 ms sleep gives any background work time to
        // act before the negative check.
        networkChanged();
        Thread.sleep(300);
        assertFalse(mHost.savingService.isAppDirected("com.example.news"));

        // On Wi-Fi the list applies, and the directed hosts become exactly the list's hosts.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        networkChanged();
        await(() -> mHost.savingService.isAppDirected("com.example.news")
                && mHost.savingService.getDirectedHosts().equals(Collections.singleton("cdn.example.com")));

        // A second list on the same day is not applied, because the update runs at most once a
        // day.
        mHost.savingWhiteList.setWhiteList(Arrays.asList("com.example.video"), Collections.<String>emptyList());
        networkChanged();
        Thread.sleep(300);
        assertFalse(mHost.savingService.isAppDirected("com.example.video"));

        // a day later the new list replaces the old one
        CommonConfig.getInstance(mApp).setTrafficSavingCachedWhitelistUpdateTime(
                System.currentTimeMillis() - 86400000L);
        networkChanged();
        // The new list replaces the old one entirely: news is no longer directed, and the hosts
        // are empty because the new list has none.
        await(() -> mHost.savingService.isAppDirected("com.example.video")
                && !mHost.savingService.isAppDirected("com.example.news")
                && mHost.savingService.getDirectedHosts().isEmpty());
    }

    @Test
    public void anUnchangedWhiteListCallsTheServiceNoMore() throws Exception {
        mHost.savingWhiteList.setWhiteList(Arrays.asList("com.example.news"), Arrays.asList("cdn.example.com"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        networkChanged();
        await(() -> mHost.savingService.isAppDirected("com.example.news"));
        final CommonConfig config = CommonConfig.getInstance(mApp);
        // A host added outside the white list; if the service were called with the unchanged list,
        // this host could be overwritten.
        mHost.savingService.addDirectedHost("user.example.com");
        // Zero makes an update due at the next network change.
        config.setTrafficSavingCachedWhitelistUpdateTime(0);
        networkChanged();
        // A positive update time shows the list was fetched again; the sleep lets any following
        // service call land before the check.
        await(() -> config.getTrafficSavingCachedWhitelistUpdateTime() > 0);
        Thread.sleep(300);
        assertTrue(mHost.savingService.getDirectedHosts().contains("user.example.com"));
    }

    @Test
    public void tracksYesterdaysSavingByAppOnceADay() throws Exception {
        final XiaomiAnalytics analytics = XiaomiAnalytics.getInstance();
        // Tracking runs when setUp starts the services. Only video has a record dated yesterday on
        // this SIM, so the single event holds 2 MB.
        await(() -> analytics.getEvents().size() == 1);
        assertEquals("traffic_saving_daily_app {com.example.video=" + 2 * MB + "}", analytics.getEvents().get(0));
        // Ten minutes of looper time with no new day must not add a second event.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        Thread.sleep(300);
        assertEquals(1, analytics.getEvents().size());
    }

    @Test
    public void aManageServiceCreatedLaterThatDayTracksNoMore() throws Exception {
        final XiaomiAnalytics analytics = XiaomiAnalytics.getInstance();
        await(() -> analytics.getEvents().size() == 1);
        // A second manage service created on the same day must not track again.
        AppHost.createBoundService(TrafficManageService.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        Thread.sleep(300);
        assertEquals(1, analytics.getEvents().size());
    }

    @Test
    public void withoutThePartnerAppTheSavingNotificationIsNotShowing() {
        // The partner package is removed before the service is created, so this service sees it
        // missing from the start.
        shadowOf(mApp.getPackageManager()).removePackage("com.trafficctr.miui");
        TrafficManageService service = AppHost.createBoundService(TrafficManageService.class);
        assertFalse(((TrafficManageService.TrafficManageBinder) service.onBind(null)).isTrafficSavingNotifyShowing());
    }
}
