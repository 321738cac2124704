/*
 * Exercises InternationalRoamingWhiteListFragment, the list of apps allowed mobile data abroad,
 * and the app selection screen it opens, both hosted in UniversalFragmentActivity. setUp installs
 * three apps; at first only com.trafficctr.miui is listed and the others are offered in the
 * selection screen. labels idles the main looper and collects the app_name texts of the laid-out
 * rows, skipping children that have none such as headers; tapButtonOf clicks the app_button of a
 * labelled row. Each move is checked on screen, in the count text and in DeviceFirewall's
 * NETWORK_ROAMING blocks.
 */
package com.miui.networkassistant.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;
import com.miui.standin.DeviceFirewall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InternationalRoamingWhiteListFragmentTest {

    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = AppHost.start();
        AppHost.installApp("com.trafficctr.miui", 10050, false);
        AppHost.installApp("com.example.chat", 10051, false);
        AppHost.installApp("com.example.maps", 10052, false);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private static ArrayList<String> labels(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.app_name);
            if (name != null) {
                labels.add(name.getText().toString());
            }
        }
        return labels;
    }

    private static void tapButtonOf(Activity activity, String label) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // labels leaves headers out, so the header count is added to turn a label's index into a
        // child index.
        list.getChildAt(labels(activity).indexOf(label) + list.getHeaderViewsCount())
                .findViewById(R.id.app_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<UniversalFragmentActivity> open(Intent intent) {
        return Robolectric.buildActivity(UniversalFragmentActivity.class, intent).setup();
    }

    private static Activity openWhiteList() {
        return open(new Intent(RuntimeEnvironment.getApplication(), UniversalFragmentActivity.class)
                .putExtra(UniversalFragmentActivity.EXTRA_FRAGMENT_NAME,
                        InternationalRoamingWhiteListFragment.class.getName())).get();
    }

    @Test
    public void pickedAppsMoveToAllowAndTappedOneToRestrict() {
        Activity whiteList = openWhiteList();
        TextView count = (TextView) whiteList.findViewById(R.id.no_saving_app_count);
        assertEquals("[com.trafficctr.miui]", labels(whiteList).toString());
        assertEquals("1 apps may use mobile data abroad", count.getText().toString());

        whiteList.findViewById(R.id.data_usage_management_add_app).performClick();
        // The add button started the selection screen; it is built from that intent.
        ActivityController<UniversalFragmentActivity> selection =
                open(shadowOf(whiteList).getNextStartedActivity());
        assertEquals("[Network assistant, com.example.chat, com.example.maps]", labels(selection.get()).toString());
        tapButtonOf(selection.get(), "com.example.maps");
        // The selection screen is paused, as when leaving it, before the white list is read again.
        selection.pause();

        assertEquals("[com.trafficctr.miui, com.example.maps]", labels(whiteList).toString());
        assertEquals("2 apps may use mobile data abroad", count.getText().toString());
        // An app moved into the list is allowed mobile data while roaming.
        assertFalse(DeviceFirewall.getInstance().isBlocked(DeviceFirewall.NETWORK_ROAMING, "com.example.maps"));

        // Tapping a listed app's button takes it off the list and blocks it while roaming.
        tapButtonOf(whiteList, "com.trafficctr.miui");
        assertEquals("[com.example.maps]", labels(whiteList).toString());
        assertEquals("1 apps may use mobile data abroad", count.getText().toString());
        assertTrue(DeviceFirewall.getInstance().isBlocked(DeviceFirewall.NETWORK_ROAMING, "com.trafficctr.miui"));
    }

    @Test
    public void appInstalledWhileOpenLeavesEachAppOnceAndEmptyListShowsEmptyText() {
        Activity whiteList = openWhiteList();
        // An app installed while the list is open is not added, and no listed app appears twice.
        AppHost.installApp("com.example.news", 10053, false);
        assertEquals("[com.trafficctr.miui]", labels(whiteList).toString());

        // Removing the only listed app empties the list, so the empty view must show.
        tapButtonOf(whiteList, "com.trafficctr.miui");
        TextView empty = (TextView) whiteList.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No apps", empty.getText().toString());
    }
}
