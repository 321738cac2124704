package com.miui.yellowpage.base.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.miui.networkassistant.host.AppHost;

import java.util.List;
import java.util.Map;

import miui.analytics.XiaomiAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonStatisticTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void navigationVersionIsTheServersNumberElseMinusOne() throws Exception {
        AppHost host = AppHost.start();
        try {
            host.yellowPage.navigationVersion = "42";
            assertEquals(42, Common.getNavigationVersion(mApp));
            host.yellowPage.navigationVersion = "new";
            // Text that is not a number gives -1 instead of an exception.
            assertEquals(-1, Common.getNavigationVersion(mApp));
        } finally {
            host.stop();
        }
    }

    @Test
    public void eventsAreTrackedUnderEventAndSourceNames() {
        Statistic.getInstance().logEvent(mApp, Statistic.Event.TYPE_CLICK, Statistic.Detail.RECHARGE,
                Map.of("from", "main"));
        Statistic.getInstance().logSourceEvent(mApp, Statistic.Event.TYPE_VIEW,
                Statistic.Detail.SOURCE_FLOW_OF_PACKAGES, null);
        List<String> events = XiaomiAnalytics.getInstance().getEvents();
        // Each entry is the name, a space and the params map's text, so a null map shows as null.
        assertEquals(List.of("click_recharge {from=main}", "source_view_flow_of_packages null"),
                events.subList(events.size() - 2, events.size()));
    }
}
