/*
 * Tests the traffic purchase flow of CooperationManager against the order service run by AppHost:
 * whether purchase is offered per SIM, opening the order history of the operated slot, the consent
 * dialog, the cached order list and the error tips. Each test starts a fresh AppHost, selects slot
 * 0 and turns off the first-entry declaration, and tearDown stops the host. A page is opened by
 * taking the intent CooperationManager started from Robolectric's shadow application and building
 * UniversalFragmentActivity from it. Orders load on a background thread, so settle and await
 * alternate real sleeps with idling the main looper until posted results reach the views.
 */
package com.miui.networkassistant.traffic.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.host.AppHost;
import com.miui.networkassistant.model.CommonConfig;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;
import com.miui.networkassistant.webapi.OrderHistoryListResult.OrderHistoryDataItem;
import com.miui.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** The purchase tab and the order history, through the stand-in order service. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Application context from Robolectric, used for every SimUserInfo and CommonConfig lookup in
     * these tests.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Host started per test; its purchaseSupport and orderHistory fields decide what the order
     * service answers.
     */
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = AppHost.start();
        // Slot 0 is operated by default, so openHistory, which passes slot 0's SimUserInfo,
        // matches the operated slot.
        Sim.operateOnSlotNum(0);
        // With the declaration left on, a consent dialog would come first and no list would load;
        // only the consent test turns it back on.
        CommonConfig.getInstance(mApp).setFirstEnterTrafficPurchaseDeclare(false);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void purchaseTabFollowsServerPerSimAndOpensOrderHistoryOfOperatedSim() throws Exception {
        // The first IMSI goes to slot 0 and the second to slot 1, matching getInstance(mApp, 0)
        // and getInstance(mApp, 1) below.
        AppHost.insertSims("460001000000001", "460001000000002");
        // Only the first SIM is marked supported, so the answer for the second must be false.
        mHost.purchaseSupport.setSupported("460001000000001", true);
        // The order belongs to the second SIM, so a single row proves the page loaded slot 1's
        // history and not slot 0's.
        mHost.orderHistory.addOrder("460001000000002", "Night pack 2 GB", "5", "2026-11-02");
        SimUserInfo sim1 = SimUserInfo.getInstance(mApp, 0);
        SimUserInfo sim2 = SimUserInfo.getInstance(mApp, 1);
        // The first call for a SIM has the server's answer.
        assertTrue(CooperationManager.isTrafficPurchaseAvailable(mApp, sim1));
        assertFalse(CooperationManager.isTrafficPurchaseAvailable(mApp, sim2));

        // The operated slot must be switched to 1 before navigating, since the page loads the
        // history of the operated SIM.
        Sim.operateOnSlotNum(1);
        CooperationManager.navigationToTrafficPurchasePage(mApp, sim2);
        Activity page = Robolectric.buildActivity(UniversalFragmentActivity.class, shadowOf(mApp).getNextStartedActivity())
                .setup().get();
        assertEquals("Order history", page.getTitle().toString());
        // The list fills asynchronously, so the count is polled rather than read once.
        await(() -> list(page).getCount() == 1);
        assertEquals("Night pack 2 GB", item(page, 0).productName);
    }

    @Test
    public void aServerThatDoesNotAnswerHidesTheTabWithoutHanging() throws Exception {
        AppHost.insertSims("460001000000006");
        // Port 0 asks for any free port; the socket accepts the connection into a backlog of 1 but
        // never sends a reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the service root at the silent socket, so the availability request connects
            // but gets no answer.
            System.setProperty(StandInServer.PROPERTY_SERVER_ROOT,
                    "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort());
            long start = System.currentTimeMillis();
            assertFalse(CooperationManager.isTrafficPurchaseAvailable(mApp, SimUserInfo.getInstance(mApp, 0)));
            // The check must give up and return false in under 3000 ms instead of waiting on the
            // unanswered connection.
            assertTrue(System.currentTimeMillis() - start < 3000);
        }
    }

    @Test
    public void consentFirstDecliningClosesAndAsksAgainAcceptingLoads() throws Exception {
        CommonConfig config = CommonConfig.getInstance(mApp);
        // Re-enables the first-entry declaration, which setUp turned off.
        config.setFirstEnterTrafficPurchaseDeclare(true);
        AppHost.insertSims("460001000000003");
        mHost.orderHistory.addOrder("460001000000003", "Month pack 1 GB", "10", "2026-12-01");

        Activity first = openHistory();
        // The newest alert dialog is the consent dialog the page shows when it opens.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives any load a chance to run, so the empty list below proves that declining started
        // none.
        settle();
        assertTrue(first.isFinishing());
        assertEquals(0, list(first).getCount());
        // Declining leaves the flag set, which is why the next opening asks again.
        assertTrue(config.getFirstEnterTrafficPurchaseDeclare());

        Activity second = openHistory();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog instance, showing that the second page asks afresh rather than reusing the
        // first dialog.
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list(second).getCount() == 1);
        assertFalse(second.isFinishing());
        assertFalse(config.getFirstEnterTrafficPurchaseDeclare());
    }

    @Test
    public void cachedListShowsAtOnceKeepsOnFailureAndChangedListReplacesIt() throws Exception {
        AppHost.insertSims("460001000000004");
        SimUserInfo sim = SimUserInfo.getInstance(mApp, 0);
        // One cached order in the JSON shape the page parses: code "0" and an orderlist whose
        // entries carry productname, productprice and producttime.
        sim.saveTrafficPurchaseHistoryJsonStr("{\"code\":\"0\",\"orderlist\":[{\"productname\":\"Cached pack\","
                + "\"productprice\":\"3\",\"producttime\":\"2026-10-01\"}]}");
        // With the service failing, only the cache can fill the list.
        mHost.orderHistory.setAvailable(false);
        Activity failed = openHistory();
        // The cached row is present straight after setup, before any background answer has
        // arrived.
        assertEquals("Cached pack", item(failed, 0).productName);
        settle();
        // After the failed request completes, the cached row is kept and the empty view stays
        // hidden.
        assertEquals("Cached pack", item(failed, 0).productName);
        assertEquals(View.GONE, failed.findViewById(R.id.data_usage_purchase_history_empty_view).getVisibility());

        mHost.orderHistory.setAvailable(true);
        mHost.orderHistory.addOrder("460001000000004", "Fresh pack 1", "6", "2026-12-02");
        mHost.orderHistory.addOrder("460001000000004", "Fresh pack 2", "8", "2026-12-03");
        // The service now has two orders, so a two-row list shows the fresh answer replaced the
        // one-row cache.
        Activity fresh = openHistory();
        await(() -> list(fresh).getCount() == 2);
        assertEquals("Fresh pack 1", item(fresh, 0).productName);
        // The fresh answer is saved as the SIM's new cache.
        assertTrue(sim.getTrafficPurchaseHistoryJsonStr().contains("Fresh pack 2"));
    }

    @Test
    public void withNothingCachedFailureAndNoAnswerShowTheirTips() throws Exception {
        AppHost.insertSims("460001000000005");
        mHost.orderHistory.setAvailable(false);
        Activity failed = openHistory();
        // Until the failure arrives, the loading text is shown.
        assertEquals("Loading your orders…", ((TextView) failed.findViewById(R.id.loading_text)).getText().toString());
        // A failing service shows the servererror tip in the empty view.
        await(() -> emptyViewShows(failed, mApp.getString(R.string.datausage_purchase_pkglist_servererror)));
        assertEquals(View.GONE, failed.findViewById(R.id.loading_view).getVisibility());
        // Index 1 of getCompoundDrawables is the top drawable, so the tip has an icon above its
        // text.
        assertNotNull(((TextView) failed.findViewById(R.id.data_usage_purchase_history_empty_view)).getCompoundDrawables()[1]);

        // The root is saved and restored around stop, so the page still targets the same address
        // while nothing serves it, which yields the networkerror tip rather than servererror.
        String root = System.getProperty(StandInServer.PROPERTY_SERVER_ROOT);
        mHost.stop();
        System.setProperty(StandInServer.PROPERTY_SERVER_ROOT, root);
        Activity unanswered = openHistory();
        await(() -> emptyViewShows(unanswered, mApp.getString(R.string.datausage_purchase_pkglist_networkerror)));
    }

    /**
     * Navigates for slot 0's SIM and builds the activity from the intent that navigation started.
     */
    private Activity openHistory() {
        CooperationManager.navigationToTrafficPurchasePage(mApp, SimUserInfo.getInstance(mApp, 0));
        return Robolectric.buildActivity(UniversalFragmentActivity.class, shadowOf(mApp).getNextStartedActivity())
                .setup().get();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.data_usage_purchase_history_list);
    }

    private static OrderHistoryDataItem item(Activity activity, int position) {
        return (OrderHistoryDataItem) list(activity).getAdapter().getItem(position);
    }

    private static boolean emptyViewShows(Activity activity, String text) {
        TextView view = (TextView) activity.findViewById(R.id.data_usage_purchase_history_empty_view);
        // isShown is true only when the view and all its ancestors are visible, so a hidden empty
        // view never matches.
        return view.isShown() && text.equals(view.getText().toString());
    }

    /** Lets the background work end and its results reach the main thread. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 50 ms, about half a second, used where a test checks that something did
        // not change.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds, then asserts once more so a timeout fails
     * the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
