/*
 * Checks that a per-app mobile data rule changed in FirewallAcitvity reaches DeviceFirewall and is
 * shown again after a restart. setUp starts AppHost and installs one app with uid 10050. row idles
 * the main looper and scans the laid-out rows of firewall_list for the one whose app_name matches,
 * failing when none does. After the first activity is torn down, DeviceFirewall.reboot and a newly
 * bound FirewallService must hand the kept rule back to the device before a second activity reads
 * it.
 */
package com.miui.networkassistant.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.service.FirewallService;
import com.miui.standin.DeviceFirewall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirewallAcitvityTest {

    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = AppHost.start();
        AppHost.installApp("com.example.chat", 10050, false);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private View row(FirewallAcitvity activity, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.firewall_list);
        // Only laid-out children are scanned, so the app's row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (label.equals(((TextView) child.findViewById(R.id.app_name)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void ruleChangedOnScreenReachesDeviceAndShowsAfterRestart() {
        ActivityController<FirewallAcitvity> controller =
                Robolectric.buildActivity(FirewallAcitvity.class).setup();
        View chat = row(controller.get(), "com.example.chat");
        CheckBox mobile = (CheckBox) chat.findViewById(R.id.firewall_mobile);
        // A checked box means the network is allowed; clicking it blocks mobile data for the app.
        assertTrue(mobile.isChecked());
        mobile.performClick();
        assertTrue(DeviceFirewall.getInstance().isBlocked(DeviceFirewall.NETWORK_MOBILE, "com.example.chat"));
        // Only the mobile rule changed; Wi-Fi stays allowed.
        assertFalse(DeviceFirewall.getInstance().isBlocked(DeviceFirewall.NETWORK_WIFI, "com.example.chat"));
        controller.pause().stop().destroy();

        // The device and the app restart: the new service hands the kept rule to the device again.
        DeviceFirewall.reboot();
        AppHost.createBoundService(FirewallService.class);
        // The block is back on the device as soon as the service is created, before any screen
        // opens.
        assertTrue(DeviceFirewall.getInstance().isBlocked(DeviceFirewall.NETWORK_MOBILE, "com.example.chat"));
        chat = row(Robolectric.buildActivity(FirewallAcitvity.class).setup().get(), "com.example.chat");
        // The second screen reads the kept rule: mobile unchecked, Wi-Fi still checked.
        assertFalse(((CheckBox) chat.findViewById(R.id.firewall_mobile)).isChecked());
        assertTrue(((CheckBox) chat.findViewById(R.id.firewall_wifi)).isChecked());
    }
}
