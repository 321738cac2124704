/*
 * Walks the traffic-saving screens the way a user does and checks them against records put into
 * the host's traffic service. setUp resets the shared config, inserts two SIMs, reports a
 * connected mobile network, starts the host and adds per-IMSI records of saved and used bytes. It
 * then idles the main looper, so the saving services are connected before any screen opens. Each
 * screen is started through the app's own calls and then built from the last started intent by
 * open. Waits use idle to run delayed main-looper work. tearDown stops the host and sets the slot
 * back to 0, because some tests switch it.
 */
package com.miui.networkassistant.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.model.CommonConfig;
import com.miui.networkassistant.service.tm.TrafficManageService;
import com.miui.networkassistant.service.ts.TrafficStatisticService;
import com.miui.networkassistant.ui.activity.TrafficSortedActivity;
import com.miui.networkassistant.ui.base.TransAnctionBarUniFragmentActivity;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;
import com.miui.networkassistant.utils.DateUtil;
import com.miui.networkassistant.utils.DeviceUtil;
import com.miui.networkassistant.utils.FormatBytesUtil;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The saving screens as the user goes through them, from the saving screen of the main screen's tab. */
@RunWith(RobolectricTestRunner.class)
public class TrafficSavingFragmentTest {

    private static final String IMSI = "460001234567890";
    private static final String IMSI2 = "460007654321098";
    /**
     * Records and expected texts are in MB multiples: 3 * MB is 3,145,728 bytes.
     */
    private static final long MB = 1024 * 1024;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        // Clears the CommonConfig singleton, so getInstance builds a new one and a setting changed
        // by an earlier test, such as the notification switch, is not reused.
        ReflectionHelpers.setStaticField(CommonConfig.class, "sInstance", null);
        AppHost.insertSims(IMSI, IMSI2);
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        mHost = AppHost.start();
        long now = System.currentTimeMillis();
        // addRecord takes the IMSI, package, time, saved bytes and used bytes. Slot 0's IMSI saves
        // 3 MB today and uses 5 MB.
        mHost.trafficService.addRecord(IMSI, "com.example.news", now - 1000, 3 * MB, 5 * MB);
        // the last second of yesterday: in this month unless it began today
        mHost.trafficService.addRecord(IMSI, "com.example.video", DateUtil.getTodayTimeMillis() - 1000, 2 * MB, MB);
        // The second SIM's records are read only once slot 1 is chosen: video saves 4 MB and news
        // saves 1 MB.
        mHost.trafficService.addRecord(IMSI2, "com.example.news", now - 1000, MB, MB);
        mHost.trafficService.addRecord(IMSI2, "com.example.video", now - 1000, 4 * MB, MB);
        // the saving services connect, and the active SIM's IMSI is handed on at once
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        mHost.stop();
        Sim.operateOnSlotNum(0);
    }

    private static void idle() {
        // Advances the main looper by two seconds and runs what falls due, including delayed
        // posts, not only work queued for now.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open() throws Exception {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        idle();
        return controller;
    }

    private Activity openSavingScreen() throws Exception {
        TransAnctionBarUniFragmentActivity.startWithFragment(mApp, TrafficSavingFragment.class);
        return open().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The rows the list shows, each as its two texts. */
    private static List<String> rows(Activity activity) {
        return rows((ListView) activity.findViewById(android.R.id.list));
    }

    /**
     * Skips header and footer positions and inflates each row fresh, because convertView is null.
     * Each row's first two children are joined with a space, for example "com.example.video 4.19
     * MB".
     */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    @Test
    public void theSwitchStartsAndStopsSavingAndThePageFollowsTheService() throws Exception {
        Activity activity = openSavingScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_saving_not_started).getVisibility());
        assertEquals(mApp.getString(R.string.traffic_switch_is_off), text(activity, R.id.button_switch_saving));

        click(activity, R.id.button_switch_saving);
        // The service reports state 1 once saving is switched on, and the page swaps to the
        // started layout.
        assertEquals(1, mHost.savingService.getSavingState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_saving_started).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_saving_not_started).getVisibility());
        assertEquals(mApp.getString(R.string.traffic_switch_is_on), text(activity, R.id.button_switch_saving));

        // Tapping the switch-off hint stops saving: the state becomes 2 and the started layout is
        // hidden.
        click(activity, R.id.text_switch_off_hint);
        assertEquals(2, mHost.savingService.getSavingState());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_saving_started).getVisibility());
    }

    @Test
    public void todayMonthRateAndMoneyComeFromTheSavedTraffic() throws Exception {
        Activity activity = openSavingScreen();
        // If today is not the month's first day, yesterday's record falls in this month: 3 + 2 = 5
        // MB saved against 5 + 1 = 6 MB used. Otherwise only today's 3 MB saved counts, against 5
        // MB used.
        long month = DateUtil.getTodayTimeMillis() > DateUtil.getThisMonthBeginTimeMillis(1) ? 5 * MB : 3 * MB;
        long used = month == 5 * MB ? 6 * MB : 5 * MB;
        assertEquals("3.00 MB", text(activity, R.id.text_saved_today) + " " + text(activity, R.id.text_saved_today_unit));
        assertEquals(String.format("%.2f MB", month / (double) MB),
                text(activity, R.id.text_traffic_month_value) + " " + text(activity, R.id.text_traffic_month_unit));
        // The rate is the saved share of saved plus used: 5 * 100 / (5 + 6) = 45.45, or 3 * 100 /
        // (3 + 5) = 37.50.
        assertEquals(String.format("%.02f", month * 100f / (month + used)), text(activity, R.id.text_traffic_month_percent));
        // The money is the saved MB times 0.29: 5 * 0.29 = 1.45, or 3 * 0.29 = 0.87.
        assertEquals(String.format("%.02f", month / (float) MB * 0.29f), text(activity, R.id.text_traffic_month_money_value));
        assertEquals(mApp.getString(R.string.traffic_saving_float_layout_tips_header2), text(activity, R.id.text_month_history_title));
        assertEquals(String.format("Saved %s, worth %.02f yuan", FormatBytesUtil.formatBytes(month, 1), month / (float) MB * 0.29f),
                text(activity, R.id.text_month_history_value));
    }

    @Test
    public void theHistoryShowsAllSavedTrafficRateAndMoneyInFloatNumbers() throws Exception {
        // The header opens the history screen as a new activity, which open then builds.
        click(openSavingScreen(), R.id.header_month_history);
        Activity history = open().get();
        assertEquals("5.00 MB", text(history, R.id.text_history_traffic_value) + " " + text(history, R.id.text_history_traffic_unit));
        // saved 5 MB against 6 MB used for this SIM: 45.45 %, and 1.45 yuan
        assertEquals("45.45", digits(history, R.id.history_rate));
        assertEquals("1.45", digits(history, R.id.history_money));
    }

    /** The characters that the FloatNumberView's images stand for, from their drawables' names. */
    private static String digits(Activity activity, int id) {
        ViewGroup number = (ViewGroup) activity.findViewById(id);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.getChildCount(); i++) {
            String name = activity.getResources().getResourceEntryName(
                    shadowOf(number.getChildAt(i).getBackground()).getCreatedFromResId());
            String digit = name.substring("traffic_percent_money_".length());
            digits.append(digit.equals("dot") ? "." : digit);
        }
        return digits.toString();
    }

    @Test
    @Config(instrumentedPackages = { "com.miui.networkassistant.utils" })
    public void withTwoSimsTheRankingAsksForTheSlotAndRanksItsAppsBySavedTraffic() throws Exception {
        // Sets the static IS_HONGMI flag to true for this test. With it, the ranking button is
        // expected to open a dialog with one entry per slot.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "IS_HONGMI", true);
        AppHost.installApp("com.example.news", 10050, false);
        AppHost.installApp("com.example.video", 10051, false);
        AppHost.createBoundService(TrafficStatisticService.class);
        click(openSavingScreen(), R.id.button_traffic_sorted);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Choosing the second entry switches the operated slot to 1 before the ranking opens.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, Sim.getCurrentOptSlotNum());

        Activity ranking = open().get();
        assertTrue(ranking instanceof TrafficSortedActivity);
        List<String> rows = null;
        // The ranking fills in asynchronously, so this sleeps 50 ms and idles the looper, up to
        // 100 times (about 5 seconds), until two rows appear.
        for (int i = 0; i < 100 && (rows = rows((ListView) ranking.findViewById(R.id.list))).size() < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        // Slot 1's apps are sorted by saved bytes and shown in decimal MB: 4 MB = 4,194,304 bytes
        // reads 4.19 MB, and 1 MB = 1,048,576 reads 1.05 MB.
        assertEquals(Arrays.asList("com.example.video 4.19 MB", "com.example.news 1.05 MB"), rows);
    }

    @Test
    @Config(instrumentedPackages = { "com.miui.networkassistant.utils.DeviceUtil" })
    public void afterTheOtherSimsRankingTheSavingScreenShowsTheDataSimsSaving() throws Exception {
        ReflectionHelpers.setStaticField(DeviceUtil.class, "IS_HONGMI", true);
        // The ranking is opened for slot 1 with the show_traffic_saving extra. The saving screen
        // opened afterwards must still show slot 0's 3 MB saved today.
        Sim.operateOnSlotNum(1);
        Robolectric.buildActivity(TrafficSortedActivity.class,
                new Intent(mApp, TrafficSortedActivity.class).putExtra("show_traffic_saving", true)).setup();
        idle();
        Activity activity = openSavingScreen();
        assertEquals("3.00 MB", text(activity, R.id.text_saved_today) + " " + text(activity, R.id.text_saved_today_unit));
    }

    @Test
    public void theSettingsSwitchShowsAndHidesTheNotification() throws Exception {
        ((TrafficManageService.TrafficManageBinder) mHost.trafficManageService.onBind(null)).startTrafficSaving();
        idle();
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        // The screen's button1 opens the saving settings.
        click(openSavingScreen(), android.R.id.button1);
        Activity settings = open().get();
        assertTrue(((Switch) settings.findViewById(R.id.switch_saving_notify)).isChecked());

        // Turning the switch off removes the notification and stores the choice in CommonConfig.
        // Turning it on again posts the start notification.
        click(settings, R.id.switch_saving_notify);
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(CommonConfig.getInstance(mApp).isTrafficSavingShowNotify());

        click(settings, R.id.switch_saving_notify);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(mApp.getString(R.string.traffic_saving_notify_start_title), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theWhiteListAddsPickedAppsAndRemovesTappedOnes() throws Exception {
        AppHost.installApp("com.example.news", 10050, false);
        AppHost.installApp("com.example.video", 10051, false);
        // News is already directed, so the white list opens with one row and a count of 1.
        mHost.savingService.addDirectedApp("com.example.news");
        click(openSavingScreen(), android.R.id.button1);
        click(open().get(), R.id.saving_white_list_entry);
        Activity whiteList = open().get();
        assertEquals(Arrays.asList("com.example.news " + mApp.getString(R.string.traffic_saving_whitelist_btn_remove)), rows(whiteList));
        assertEquals(mApp.getString(R.string.saving_no_white_list, 1), text(whiteList, R.id.no_saving_count));

        click(whiteList, R.id.add_apps);
        ActivityController<Activity> selection = open();
        List<String> offered = rows(selection.get());
        // Apps already on the list are not offered again. The row list is the failure message.
        assertFalse(offered.toString(), offered.contains("com.example.news " + mApp.getString(R.string.traffic_saving_whitelist_btn_add)));
        ListView list = (ListView) selection.get().findViewById(android.R.id.list);
        int video = offered.indexOf("com.example.video " + mApp.getString(R.string.traffic_saving_whitelist_btn_add));
        ((ViewGroup) list.getAdapter().getView(video, null, list)).getChildAt(1).performClick();
        // The picks take effect once the selection screen is paused, after which the white list
        // shows two rows and a count of 2.
        selection.pause();
        idle();
        assertTrue(mHost.savingService.isAppDirected("com.example.video"));
        assertEquals(2, rows(whiteList).size());
        assertEquals(mApp.getString(R.string.saving_no_white_list, 2), text(whiteList, R.id.no_saving_count));

        list = (ListView) whiteList.findViewById(android.R.id.list);
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).getChildAt(1).performClick();
            idle();
        }
        assertFalse(mHost.savingService.isAppDirected("com.example.news"));
        assertFalse(mHost.savingService.isAppDirected("com.example.video"));
        assertEquals(View.VISIBLE, whiteList.findViewById(android.R.id.empty).getVisibility());
        assertEquals(mApp.getString(R.string.empty_traffic_saving_white_list), text(whiteList, android.R.id.empty));
    }

    @Test
    public void afterThePartnerServiceWentAwayATapSendsNothingAndClosingReleasesTheBinding() throws Exception {
        AppHost.installApp("com.example.news", 10050, false);
        mHost.savingService.addDirectedApp("com.example.news");
        UniversalFragmentActivity.startWithFragment(mApp, TrafficSavingWhiteListFragment.class);
        ActivityController<Activity> controller = open();
        TrafficSavingWhiteListFragment fragment = (TrafficSavingWhiteListFragment)
                controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Simulates the saving service going away, so the remove tap that follows must change
        // neither the list nor the service.
        fragment.mSavingServiceConnection.onServiceDisconnected(null);
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        ((ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).getChildAt(1).performClick();
        assertEquals(1, rows(controller.get()).size());
        assertTrue(mHost.savingService.isAppDirected("com.example.news"));
        // Destroying the screen must still unbind the fragment's connection, although that
        // connection had already reported a disconnect.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(mApp).getUnboundServiceConnections().contains(fragment.mSavingServiceConnection));
    }
}
