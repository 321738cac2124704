/*
 * Drives TrafficManageService through its binder and checks the month-usage figure the binder
 * reports: server correction, later growth, manual override, the leisure-hour split, and that the
 * service starts itself. Before each test the traffic records are cleared, a SIM is put in slot 0,
 * the host is started and the binder fetched. Traffic comes only from records that mobile() adds
 * to MiuiNetworkSessionStats. Corrections run asynchronously, so correct() polls and pumps the
 * main looper until they finish.
 */
package com.miui.networkassistant.service.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkStats;

import com.miui.net.MiuiNetworkSessionStats;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.traffic.correction.ITrafficCorrection;
import com.miui.networkassistant.traffic.correction.ITrafficCorrection.TrafficUsedStatus;
import com.miui.networkassistant.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrafficManageServiceTest {

    private static final String IMSI = "460001234567890";
    /**
     * The int product 1048576 fits easily and is widened to long.
     */
    private static final long MB = 1024 * 1024;
    private static final long MINUTE = 60000L;

    private AppHost mHost;
    private TrafficManageService.TrafficManageBinder mBinder;
    private TrafficUsedStatus mStatus;

    @Before
    public void setUp() throws Exception {
        MiuiNetworkSessionStats.clearRecords();
        AppHost.insertSims(IMSI);
        mHost = AppHost.start();
        mBinder = AppHost.bindTrafficManageService();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private static void mobile(long time, long bytes) {
        // Counts the bytes as received, under uid 10010 in the default set on this SIM, with zero
        // transmitted.
        MiuiNetworkSessionStats.addRecord(10010, NetworkStats.SET_DEFAULT, IMSI, time, bytes, 0);
    }

    /**
     * Registers the listener before starting, so the result cannot arrive unseen. When
     * startCorrection returns false, nothing is polled and mStatus keeps its last value. Otherwise
     * it waits at most 500 × 10 ms = 5 s and idles the main looper each round, so results posted
     * there reach the listener.
     */
    private ITrafficCorrection correct(int slot) throws Exception {
        ITrafficCorrection correction = mBinder.getTrafficCorrection(slot);
        correction.registerLisener(new ITrafficCorrection.TrafficCorrectionListener() {
            @Override
            public void onTrafficCorrected(TrafficUsedStatus trafficStatus) {
                mStatus = trafficStatus;
            }
        });
        if (mBinder.startCorrection(false, slot)) {
            // Just after a successful start the correction must still be pending, which shows that
            // it completes asynchronously.
            assertFalse(correction.isFinished());
            for (int i = 0; i < 500 && !correction.isFinished(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
        }
        return correction;
    }

    @Test
    public void correctionTakesServerUsageThenGrowsWithTrafficUntilManualCorrection() throws Exception {
        SimUserInfo sim = mBinder.getSimUser(0);
        sim.setDataUsageTotal(1024 * MB);
        // The test expects this figure to become 100 * MB used, replacing the 7 MB counted locally
        // before the correction.
        mHost.flowQuery.setUsage(IMSI, 100);
        mobile(System.currentTimeMillis() - 1, 7 * MB);

        // correct(0) has to finish for this to hold; a timeout leaves isFinished false.
        assertTrue(correct(0).isFinished());
        assertTrue(mStatus.isSuccess());
        assertEquals(100 * MB, mStatus.getUsedTraffic());
        assertTrue(sim.getDataUsageCorrectedTime() > 0);
        assertEquals(100 * MB, mBinder.getCorrectedNormalMonthDataUsageUsed(0));

        // The sleeps place the new record strictly after the correction time and the query
        // strictly after the record, so these 3 MB add to the corrected 100 MB, giving 103 MB.
        Thread.sleep(2);
        mobile(System.currentTimeMillis(), 3 * MB);
        Thread.sleep(2);
        assertEquals(103 * MB, mBinder.getCorrectedNormalMonthDataUsageUsed(0));

        // A manual figure replaces the corrected one, as well as the traffic counted since then.
        mBinder.manualCorrectNormalDataUsage(5 * MB, 0);
        assertEquals(5 * MB, mBinder.getCorrectedNormalMonthDataUsageUsed(0));
    }

    @Test
    public void noCorrectionWithoutImsiAndFailedQueryKeepsMonthTraffic() throws Exception {
        // Slot 1 has no SIM in this setup, so no correction starts and the slot's correction
        // reports itself finished.
        assertFalse(mBinder.startCorrection(false, 1));
        assertTrue(mBinder.getTrafficCorrection(1).isFinished());

        // The server knows no usage for this IMSI: the month's traffic stays the figure.
        mobile(System.currentTimeMillis() - 1, 7 * MB);
        correct(0);
        assertFalse(mStatus.isSuccess());
        assertEquals(0L, mBinder.getSimUser(0).getDataUsageCorrectedTime());
        // Without a successful correction, the figure is the month's locally counted traffic.
        assertEquals(7 * MB, mBinder.getCorrectedNormalMonthDataUsageUsed(0));
    }

    @Test
    public void trafficInLeisureHoursCountsAsLeisure() throws Exception {
        long now = System.currentTimeMillis();
        long dayBegin = DateUtil.getTodayTimeMillis();
        // Gives the time of day two minutes ago in ms since midnight; adding a day before the
        // modulo keeps it non-negative across midnight. At 00:01, for example, -60000 + 86400000
        // gives 86340000, which is 23:59.
        long from = (now - 2 * MINUTE - dayBegin + 86400000L) % 86400000L;
        // The leisure window is the minute from two minutes ago to one minute ago, with its end
        // wrapped past midnight the same way.
        mBinder.getSimUser(0).setLeisureDataUsageTime(from, (from + MINUTE) % 86400000L);
        // At 90 s ago this record falls inside the window and counts as leisure; the one at 30 s
        // ago is after the window and counts as normal.
        mobile(now - 90000L, 4 * MB);
        mobile(now - 30000L, 6 * MB);

        long[] used = mBinder.getCorrectedNormalAndLeisureMonthTotalUsed(0);
        // Index 0 holds normal traffic and index 1 holds leisure traffic.
        assertEquals(6 * MB, used[0]);
        assertEquals(4 * MB, used[1]);
    }

    @Test
    public void onceCreatedItKeepsRunningAsAStartedService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        // Only onCreate runs and the test never starts the service, so any started-service intent
        // found here comes from the service's own creation.
        Robolectric.buildService(TrafficManageService.class).create();
        ArrayList<String> started = new ArrayList<String>();
        // Drains the shadow's queue of started-service intents.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(TrafficManageService.class.getName()));
    }
}
