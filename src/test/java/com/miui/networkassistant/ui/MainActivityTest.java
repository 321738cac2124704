/*
 * Drives MainActivity under Robolectric through the SIM status texts, the adjust button and its
 * dialog, the toolbar tabs and settings entry, and the two-SIM pager. Tests seed SIMs in AppHost,
 * traffic records in MiuiNetworkSessionStats and package values in SimUserInfo, then call start,
 * which starts the host once per test and builds the activity. refresh replays pause and resume so
 * changed values are read again, and nextScreen reports what the last click launched. setUp clears
 * recorded traffic and CooperationManager's static sTrafficPurchaseSupport map, which outlives a
 * single test; tearDown puts the operated slot back to 0 and stops the host.
 */
package com.miui.networkassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkStats;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miui.net.MiuiNetworkSessionStats;
import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.traffic.purchase.CooperationManager;
import com.miui.networkassistant.ui.activity.FirewallAcitvity;
import com.miui.networkassistant.ui.activity.TrafficSortedActivity;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;
import com.miui.networkassistant.ui.fragment.DatausagePurOrderHistoryFragment;
import com.miui.networkassistant.ui.fragment.MonthTrafficSettingFragment;
import com.miui.networkassistant.ui.fragment.SettingFragment;
import com.miui.networkassistant.ui.fragment.TrafficAdjustDataFragment;
import com.miui.networkassistant.ui.fragment.TrafficSavingFragment;
import com.miui.networkassistant.ui.fragment.TrafficSettingFragment;
import com.miui.networkassistant.ui.view.MainIndicatorView;
import com.miui.networkassistant.ui.view.V6WaterView;
import com.miui.networkassistant.utils.DeviceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The main screen as the launcher starts it, and the screens its button, toolbar and settings open. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String IMSI = "460001234567890";
    /**
     * Bytes in a megabyte, 1048576; all sizes below are multiples of it.
     */
    private static final long MB = 1024 * 1024;

    private AppHost mHost;
    /**
     * Kept so refresh can pause and resume the same activity instance.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        MiuiNetworkSessionStats.clearRecords();
        // the order service's answers kept from the other tests' SIM, which it supported in none
        ReflectionHelpers.<Map<?, ?>>getStaticField(CooperationManager.class, "sTrafficPurchaseSupport").clear();
    }

    @After
    public void tearDown() {
        Sim.operateOnSlotNum(0);
        mHost.stop();
    }

    private void start(Intent intent) throws Exception {
        // The host is started at most once per test, so a test may start it itself beforehand to
        // seed purchase support, as the toolbar test does.
        if (mHost == null) {
            mHost = AppHost.start();
        }
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        idle();
    }

    /** One SIM with a 1 GB package, its operator set, and 100 MB used by an app this month. */
    private SimUserInfo startNormal() throws Exception {
        AppHost.insertSims(IMSI);
        // Uid 10010 on this SIM with 60 MB received and 40 MB sent, 100 MB in all, stamped one
        // second ago so it counts for the current month.
        MiuiNetworkSessionStats.addRecord(10010, NetworkStats.SET_DEFAULT, IMSI, System.currentTimeMillis() - 1000, 60 * MB, 40 * MB);
        SimUserInfo sim = SimUserInfo.getInstance(RuntimeEnvironment.getApplication(), 0);
        sim.setDataUsageTotal(1024 * MB);
        // Gives the SIM an operator; the long-press test shows that OPERATOR_NOT_SET changes where
        // the button leads.
        sim.setOperator(1);
        start(null);
        return sim;
    }

    private void refresh() {
        mController.pause().resume();
        idle();
    }

    private static void idle() {
        // Advances the main looper clock by 300 ms, so delayed posts run as well as pending ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String text(int id) {
        View view = mActivity.findViewById(id);
        // A hidden view reads as an empty string, letting asserts check that a text is not shown.
        return view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    private Button button() {
        return (Button) mActivity.findViewById(R.id.btn_adjust_usage);
    }

    /** The class of the screen started last: the fragment's, when a fragment activity shows it. */
    private static String nextScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String fragment = intent.getStringExtra(UniversalFragmentActivity.EXTRA_FRAGMENT_NAME);
        // Plain activities carry no fragment extra, so their component class name is used instead.
        return fragment != null ? fragment : intent.getComponent().getClassName();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void showsTheStatusOfTheSimAndItsSettings() throws Exception {
        start(null);
        // Without a SIM the message says so and the button cannot be used.
        assertEquals("No SIM card", text(R.id.bt_adjust_message));
        assertFalse(button().isEnabled());

        AppHost.insertSims(IMSI);
        MiuiNetworkSessionStats.addRecord(10010, NetworkStats.SET_DEFAULT, IMSI, System.currentTimeMillis() - 1000, 60 * MB, 40 * MB);
        start(null);
        // A SIM with traffic but no monthly package asks for one; the used figure is 60 + 40 = 100
        // MB.
        assertEquals("No monthly package set, tap to set it", text(R.id.bt_adjust_message));
        assertEquals("100.00MB", text(R.id.tv_traffic_used));
        assertEquals("Set monthly package", button().getText().toString());

        SimUserInfo sim = SimUserInfo.getInstance(mActivity, 0);
        sim.setDataUsageTotal(1024 * MB);
        refresh();
        assertEquals("", text(R.id.bt_adjust_message));
        // 100 MB used of a 1024 MB package.
        assertEquals("100.00MB of 1.00GB", text(R.id.tv_traffic_detail));
        assertEquals("924.00MB left", text(R.id.tv_traffic_remain));
        // The water shows the share left: 924 / 1024 is about 90.2, shown as 90.
        assertEquals(90, ((V6WaterView) mActivity.findViewById(R.id.water_view)).getPercent());
        assertEquals("", text(R.id.tv_pre_adjust_time));

        sim.setOperator(1);
        // A correction of 900 MB made a day ago; the 100 MB record is newer, so used becomes 900 +
        // 100 = 1000 MB and the water drops to 24 / 1024, about 2.3, shown as 2.
        sim.saveCorrectedNormalDataUsage(900 * MB, System.currentTimeMillis() - 86400000L);
        refresh();
        assertEquals("1000.00MB of 1.00GB", text(R.id.tv_traffic_detail));
        assertEquals(2, ((V6WaterView) mActivity.findViewById(R.id.water_view)).getPercent());
        assertTrue(text(R.id.tv_pre_adjust_time).startsWith("Adjusted yesterday at "));
        assertEquals("Adjust usage", button().getText().toString());

        // Airplane mode on is what these tests use for being abroad, where the button asks for a
        // typed-in figure instead of adjusting.
        Settings.Global.putInt(mActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        refresh();
        assertEquals("Enter usage", button().getText().toString());
        // A zero package brings back the no-package state even though an operator and a correction
        // are set.
        sim.setDataUsageTotal(0);
        refresh();
        assertEquals("No monthly package set, tap to set it", text(R.id.bt_adjust_message));
        assertEquals("Set monthly package", button().getText().toString());
    }

    @Test
    public void adjustButtonCorrectsTheFiguresFromTheServer() throws Exception {
        startNormal();
        // The flow query service will report 300 MB for this SIM.
        mHost.flowQuery.setUsage(IMSI, 300);
        button().performClick();
        assertEquals("Adjusting…", button().getText().toString());
        assertFalse(button().isEnabled());
        // Polls up to 100 times at 20 ms, about 2 seconds, until the adjustment finishes and the
        // button is enabled again.
        for (int i = 0; i < 100 && !button().isEnabled(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("300.00MB", text(R.id.tv_traffic_used));
        assertEquals("Adjust usage", button().getText().toString());
        // The correction just made is stamped today.
        assertTrue(text(R.id.tv_pre_adjust_time).startsWith("Adjusted today at "));
    }

    @Test
    public void abroadTheDialogsEntryBecomesTheUsedTraffic() throws Exception {
        // Set before start so the button opens the entry dialog rather than a server adjustment.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        startNormal();
        button().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText value = find(dialog.getWindow().getDecorView(), EditText.class);
        // Confirming an empty entry is rejected: the dialog stays, the field shows an error and
        // the used figure is unchanged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(value.getError());
        assertEquals("100.00MB", text(R.id.tv_traffic_used));

        value.setText("2");
        // Spinner position 1 is the GB unit here, which is why "2" becomes 2.00GB.
        find(dialog.getWindow().getDecorView(), Spinner.class).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("2.00GB", text(R.id.tv_traffic_used));
    }

    @Test
    public void toolbarTabsAndSettingsButtonOpenTheirScreens() throws Exception {
        // Started before startNormal so purchase support for the IMSI is in place when the
        // activity first asks; start then reuses this host.
        mHost = AppHost.start();
        mHost.purchaseSupport.setSupported(IMSI, true);
        startNormal();
        // The purchase tab shows only because the service supports this SIM.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tab_usage_purchase).getVisibility());
        // Screens are listed in the same order as the tabs below, pairing each tab with the screen
        // it must open.
        String[] screens = {FirewallAcitvity.class.getName(), TrafficSortedActivity.class.getName(),
                TrafficSavingFragment.class.getName(), DatausagePurOrderHistoryFragment.class.getName()};
        int[] tabs = {R.id.tab_to_be_continued, R.id.tab_usage_sorted, R.id.tab_traffic_saving, R.id.tab_usage_purchase};
        for (int i = 0; i < tabs.length; i++) {
            mActivity.findViewById(tabs[i]).performClick();
            assertEquals(screens[i], nextScreen());
        }
        // Searched from the decor view, the whole window, rather than the activity's content view.
        mActivity.getWindow().getDecorView().findViewById(R.id.imsi_settings).performClick();
        assertEquals(SettingFragment.class.getName(), nextScreen());
    }

    @Test
    public void buttonLongPressAndActionOpenTheSettingScreensByStatus() throws Exception {
        SimUserInfo sim = startNormal();
        // performLongClick returning true means the long press was handled.
        assertTrue(button().performLongClick());
        assertEquals(TrafficAdjustDataFragment.class.getName(), nextScreen());

        // With no operator set, the button leads to the traffic setting screen.
        sim.setOperator(SimUserInfo.OPERATOR_NOT_SET);
        refresh();
        button().performClick();
        assertEquals(TrafficSettingFragment.class.getName(), nextScreen());

        // With no package, the button and the message both lead to the monthly package screen,
        // whatever the operator.
        sim.setDataUsageTotal(0);
        refresh();
        button().performClick();
        assertEquals(MonthTrafficSettingFragment.class.getName(), nextScreen());
        mActivity.findViewById(R.id.bt_adjust_message).performClick();
        assertEquals(MonthTrafficSettingFragment.class.getName(), nextScreen());

        // Starting with this action builds a new activity that goes straight to the monthly
        // package screen.
        start(new Intent("android.intent.action.VIEW_TRAFFIC_SETTING"));
        assertEquals(MonthTrafficSettingFragment.class.getName(), nextScreen());
    }

    @Test
    @Config(instrumentedPackages = {"com.miui.networkassistant.utils"})
    public void twoSimsGetAPageEachAndThePageChosenIsTheSlotActedOn() throws Exception {
        // The flag is forced on for the dual-SIM check and reset in finally, so it is cleared even
        // when an assertion fails.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "IS_HONGMI", true);
        try {
            startDual();
        } finally {
            ReflectionHelpers.setStaticField(DeviceUtil.class, "IS_HONGMI", false);
        }
    }

    private void startDual() throws Exception {
        AppHost.insertSims(IMSI, "460009876543210");
        // Only slot 0 gets a package, so the button text differs between the two pages.
        SimUserInfo.getInstance(RuntimeEnvironment.getApplication(), 0).setDataUsageTotal(1024 * MB);
        // Abroad, the button's click reads the package of the slot shown.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        start(null);
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.main_view_pager);
        // One page per SIM.
        assertEquals(2, pager.getAdapter().getCount());
        MainIndicatorView indicator = (MainIndicatorView) mActivity.findViewById(R.id.main_indicator);
        assertEquals("Carrier 1(SIM1)", ((TextView) indicator.getChildAt(0)).getText().toString());
        assertEquals("Carrier 2(SIM2)", ((TextView) indicator.getChildAt(1)).getText().toString());
        assertTrue(indicator.getChildAt(0).isActivated());
        // Slot 0 has a package and airplane mode is on, hence the entry label.
        assertEquals("Enter usage", button().getText().toString());

        pager.setCurrentItem(1);
        idle();
        assertTrue(indicator.getChildAt(1).isActivated());
        // Slot 1 has no package, so its page asks for one.
        assertEquals("Set monthly package", button().getText().toString());
        button().performClick();
        assertEquals(MonthTrafficSettingFragment.class.getName(), nextScreen());
        // Acting on the second page made slot 1 the operated slot; tearDown resets it to 0.
        assertEquals(1, Sim.getCurrentOptSlotNum());
    }
}
