/*
 * Drives the month package, operator, used-amount adjustment and settings screens the way the main
 * screen opens them, with two SIMs inserted and slot 1 chosen. For each screen it fills the fields
 * and presses save, then reads back from the traffic-manage binder what was stored for slot 1 and
 * checks that slot 0 kept nothing. A finishing activity means the input was accepted. An open
 * activity with field errors or a toast means it was rejected. setUp must insert the SIMs before
 * starting the host, and tearDown sets the static slot choice back to 0.
 */
package com.miui.networkassistant.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.service.tm.TrafficManageService;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The month package, operator, adjustment and settings screens the main screen opens, on the second SIM's slot. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    /**
     * Bytes per MB as a long, so the products below are long: 2048 * MEGA is 2,147,483,648, which
     * would overflow an int.
     */
    private static final long MEGA = 1024 * 1024;

    private AppHost mHost;
    private TrafficManageService.TrafficManageBinder mBinder;

    @Before
    public void setUp() throws Exception {
        // Two SIMs let each test check that only slot 1's SimUserInfo changed.
        AppHost.insertSims("460001111111111", "460002222222222");
        mHost = AppHost.start();
        mBinder = AppHost.bindTrafficManageService();
        // The slot choice is set through a static call, so every screen started afterwards edits
        // slot 1.
        Sim.operateOnSlotNum(1);
    }

    @After
    public void tearDown() {
        // Undoes the static slot choice, so the next test does not start on slot 1.
        Sim.operateOnSlotNum(0);
        mHost.stop();
    }

    /** Starts the screen as MainActivity does. */
    private static Activity start(Class<? extends Fragment> fragment) {
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // back from the application's shadow and built by show.
        UniversalFragmentActivity.startWithFragment(RuntimeEnvironment.getApplication(), fragment);
        return show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Activity show(Intent intent) {
        // setup() runs create, start and resume, and idling the main looper then runs work posted
        // during them, so the fields are filled in before the test reads them.
        Activity activity = Robolectric.buildActivity(UniversalFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.button_save).performClick();
    }

    private static void enter(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void monthPackageScreenSetsTotalWarningAndLeisure() {
        Activity activity = start(MonthTrafficSettingFragment.class);
        enter(activity, R.id.edit_total_package, "2048");
        enter(activity, R.id.edit_warning_level, "80");
        enter(activity, R.id.edit_leisure_package, "512");
        save(activity);
        assertTrue(activity.isFinishing());
        SimUserInfo sim = mBinder.getSimUser(1);
        assertEquals(2048 * MEGA, mBinder.getCurrentMonthTotalPackage(1));
        // The warning is entered as a percentage and stored as a fraction: 80 becomes 0.8.
        assertEquals(0.8f, sim.getDataUsageWarning(), 0.0001f);
        assertTrue(sim.isLeisureDataUsageEffective());
        assertEquals(512 * MEGA, sim.getLeisureDataUsageTotal());
        assertFalse(mBinder.getSimUser(0).isTotalDataUsageSetted());

        // A fresh screen shows the stored total back in MB, so 2,147,483,648 bytes reads as
        // "2048".
        activity = start(MonthTrafficSettingFragment.class);
        assertEquals("2048", ((EditText) activity.findViewById(R.id.edit_total_package)).getText().toString());
        // An empty total and a 150 % warning are both invalid, so save keeps the screen open and
        // sets an error on each of those two fields.
        enter(activity, R.id.edit_total_package, "");
        enter(activity, R.id.edit_warning_level, "150");
        enter(activity, R.id.edit_leisure_package, "0");
        save(activity);
        assertFalse(activity.isFinishing());
        assertNotNull(((EditText) activity.findViewById(R.id.edit_total_package)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.edit_warning_level)).getError());
        // The rejected save stored nothing: the total, the warning and the leisure flag keep the
        // values from the first save, although leisure was entered as 0.
        assertEquals(2048 * MEGA, mBinder.getCurrentMonthTotalPackage(1));
        assertEquals(0.8f, sim.getDataUsageWarning(), 0.0001f);
        assertTrue(sim.isLeisureDataUsageEffective());
    }

    @Test
    public void operatorScreenSetsTheOperator() {
        Activity activity = start(TrafficSettingFragment.class);
        // Saving before an operator is picked only shows a toast and leaves the screen open.
        save(activity);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.setting_operator_not_chosen), ShadowToast.getTextOfLatestToast());
        assertFalse(mBinder.getSimUser(1).isOperatorSetted());

        RadioGroup group = (RadioGroup) activity.findViewById(R.id.group_operator);
        // The third radio button (index 2) is the one checked, and it is stored as operator 2.
        group.check(group.getChildAt(2).getId());
        save(activity);
        assertTrue(activity.isFinishing());
        assertEquals(2, mBinder.getSimUser(1).getOperator());
        assertFalse(mBinder.getSimUser(0).isOperatorSetted());
    }

    @Test
    public void adjustScreenSetsTheUsedAmountThroughTheBinder() {
        Activity activity = start(TrafficAdjustDataFragment.class);
        // Saving an empty used amount is refused, so the corrected time stays 0.
        save(activity);
        assertFalse(activity.isFinishing());
        assertEquals(0, mBinder.getSimUser(1).getDataUsageCorrectedTime());

        enter(activity, R.id.edit_used, "300");
        save(activity);
        assertTrue(activity.isFinishing());
        // The entered 300 MB is stored as the corrected used amount, 314,572,800 bytes.
        assertEquals(300 * MEGA, mBinder.getCorrectedNormalMonthDataUsageUsed(1));
        assertEquals(0, mBinder.getSimUser(0).getDataUsageCorrectedTime());
    }

    @Test
    public void settingsScreenLeadsToTheTwoSettingScreens() {
        Activity settings = start(SettingFragment.class);
        // Each button starts a new activity. The next started intent is built with show, and the
        // fragment it holds is checked.
        settings.findViewById(R.id.button_month_package).performClick();
        assertTrue(shown(show(shadowOf(settings).getNextStartedActivity())) instanceof MonthTrafficSettingFragment);
        settings.findViewById(R.id.button_operator).performClick();
        assertTrue(shown(show(shadowOf(settings).getNextStartedActivity())) instanceof TrafficSettingFragment);
    }

    /**
     * Returns the fragment the activity placed in its content view.
     */
    private static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }
}
