/*
 * Verifies that TrafficSortedActivity lists apps by this month's traffic, largest first, with
 * traffic of removed apps in its own row and an installed app with no records at zero. Records are
 * seeded in MiuiNetworkSessionStats, then TrafficStatisticService is created bound and the test
 * blocks on a semaphore its listener releases, so the statistics are computed before the activity
 * opens. Rows are built through the adapter's getView, so every row is read whether or not the
 * ListView laid it out.
 */
package com.miui.networkassistant.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkStats;
import android.net.TrafficStats;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.net.MiuiNetworkSessionStats;
import com.miui.networkassistant.R;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.service.ts.TrafficStatisticService;
import com.miui.networkassistant.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrafficSortedActivityTest {
    private static final String IMSI = "460001111111111";

    @Test
    public void listsAppsByThisMonthsTrafficLargestFirstWithIdleAppsAtZero() throws Exception {
        MiuiNetworkSessionStats.clearRecords();
        AppHost.insertSims(IMSI);
        AppHost.installApp("com.example.browser", 10010, false);
        AppHost.installApp("com.example.mail", 10011, false);
        AppHost.installApp("com.example.idle", 10012, false);
        // One millisecond past the start of today, so the records fall inside today and the
        // current month.
        long today = DateUtil.getTodayTimeMillis() + 1;
        MiuiNetworkSessionStats.addRecord(10010, NetworkStats.SET_FOREGROUND, IMSI, today, 5000, 0);
        // A record with a null IMSI still counts toward the app, making browser 5000 + 1000 =
        // 6000.
        MiuiNetworkSessionStats.addRecord(10010, NetworkStats.SET_FOREGROUND, null, today, 1000, 0);
        // Traffic under UID_REMOVED appears as the single "Removed apps" row.
        MiuiNetworkSessionStats.addRecord(TrafficStats.UID_REMOVED, NetworkStats.SET_DEFAULT, IMSI, today, 2000, 0);
        MiuiNetworkSessionStats.addRecord(10011, NetworkStats.SET_DEFAULT, null, today, 300, 0);

        TrafficStatisticService service = AppHost.createBoundService(TrafficStatisticService.class);
        Semaphore refreshed = new Semaphore(0);
        service.registerLisener(refreshed::release);
        // Waits at most 10 seconds for the first refresh; tryAcquire returns false and the test
        // fails if none comes.
        assertTrue(refreshed.tryAcquire(10, TimeUnit.SECONDS));
        // As the main screen's toolbar opens it.
        TrafficSortedActivity activity = Robolectric.buildActivity(TrafficSortedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrafficSortedActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.app_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.app_traffic)).getText());
        }
        // Expected order is 6000, 2000, 300; sizes go through the same Formatter so the text
        // matches the device's format.
        assertEquals("com.example.browser " + Formatter.formatFileSize(activity, 6000), rows.get(0));
        assertEquals("Removed apps " + Formatter.formatFileSize(activity, 2000), rows.get(1));
        assertEquals("com.example.mail " + Formatter.formatFileSize(activity, 300), rows.get(2));
        // The idle app's position is not fixed, so only its presence is checked, with all rows in
        // the failure message.
        assertTrue(rows.toString(), rows.contains("com.example.idle " + Formatter.formatFileSize(activity, 0)));
    }
}
