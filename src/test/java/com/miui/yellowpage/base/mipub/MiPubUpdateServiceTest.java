/*
 * Checks how MiPubUpdateService keeps this device's login state in step with the login devices the
 * host's yellow-page server holds for an account. Each test sends a broadcast, builds the service
 * that the receiver starts with the same action, and runs its looper, the thread pool and the main
 * looper in that order. Login and logout calls to the listener registered in setUp are recorded in
 * order. startDevice and awaitThreadPool are package-private and shared with MiPubUtilsTest.
 */
package com.miui.yellowpage.base.mipub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.miui.networkassistant.host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import miui.provider.yellowpage.utils.ThreadPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MiPubUpdateServiceTest {
    /**
     * The same IMEI is what the tests expect to see uploaded, matched and returned as the device
     * id.
     */
    static final String IMEI = "860000000000001";
    private static final Account ACCOUNT = new Account("u1", "com.xiaomi");
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Records each listener call in order, so a test can assert exactly one login or logout.
     */
    private final List<String> mChanges = new ArrayList<String>();
    private AppHost mHost;
    private MiPubDeviceManager mManager;

    /** A device with this IMEI and a com.xiaomi account, the stand-ins in place. */
    static AppHost startDevice(Application app) throws Exception {
        // Clears the manager singleton, so the next getInstance reads this test's phone and
        // account.
        ReflectionHelpers.setStaticField(MiPubDeviceManager.class, "sInstance", null);
        // Reading the IMEI needs this permission in place before the value is set.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(IMEI);
        shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
        return AppHost.start();
    }

    static void awaitThreadPool() throws InterruptedException {
        // Queues a task that counts down the latch, and fails if it has not run within 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        ThreadPool.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Before
    public void setUp() throws Exception {
        mHost = startDevice(mApp);
        mManager = MiPubDeviceManager.getInstance(mApp);
        mManager.addOnDeviceChangedListener(new MiPubDeviceManager.OnDeviceChangedListener() {
            public void onDeviceLogin() {
                mChanges.add("login");
            }

            public void onDeviceLogout() {
                mChanges.add("logout");
            }
        }, null);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** Broadcasts the action to the app, runs the service that the receiver starts, and waits. */
    private void deliver(Intent intent) throws Exception {
        mApp.sendBroadcast(intent);
        shadowMainLooper().idle();
        // The receiver must have started the service with the broadcast's own action.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(intent.getAction(), started.getAction());
        MiPubUpdateService service = Robolectric.buildService(MiPubUpdateService.class, started)
                .create().startCommand(0, 1).get();
        // The service handles the start command on its own looper, read by reflection. Idling that
        // looper runs the handling before the thread pool and main looper are drained.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        awaitThreadPool();
        shadowMainLooper().idle();
    }

    @Test
    public void multiDeviceLoginFindingThisDeviceNotifiesLogin() throws Exception {
        // The server reports this account logged in on this device's IMEI, so the broadcast should
        // end in a login.
        mHost.yellowPage.loginDevices.put("u1", IMEI);
        deliver(new Intent("com.miui.yellowpage.action.MULTI_DEVICE_LOGIN"));
        assertEquals(Arrays.asList("login"), mChanges);
        assertTrue(mManager.isDeviceLogin());
        assertTrue(mManager.getDeviceLoginSyncState());
    }

    @Test
    public void withNoLoginDeviceOnTheServerUploadsThisOne() throws Exception {
        deliver(new Intent("com.miui.yellowpage.action.UPDATE_LOGIN_DEVICE"));
        // With no device on the server, this device's IMEI is uploaded, kept as the last login
        // device and reported as a login.
        assertEquals(IMEI, mHost.yellowPage.loginDevices.get("u1"));
        assertEquals(IMEI, mManager.getLastLoginDevice());
        assertEquals(Arrays.asList("login"), mChanges);
    }

    @Test
    public void accountRemovedWhileThisDeviceIsLoggedInLogsOut() throws Exception {
        mManager.setCurrentDeviceLogin();
        mManager.setDeviceLoginSyncState(true);
        // Removing the logged-in account with update type 1 logs out and clears the last login
        // device to an empty string without any server request.
        deliver(new Intent("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED")
                .putExtra("extra_account", ACCOUNT).putExtra("extra_update_type", 1));
        assertEquals(Arrays.asList("logout"), mChanges);
        assertEquals("", mManager.getLastLoginDevice());
        assertEquals(0, mHost.yellowPage.requests.get());
    }

    @Test
    public void withNoAccountNothingIsSent() throws Exception {
        // With no account, the login broadcast sends no request and the sync state stays false,
        // but the yellow-page login broadcast still reports a login.
        shadowOf(AccountManager.get(mApp)).removeAllAccounts();
        mHost.yellowPage.loginDevices.put("u1", IMEI);
        deliver(new Intent("com.miui.yellowpage.action.MULTI_DEVICE_LOGIN"));
        assertEquals(0, mHost.yellowPage.requests.get());
        assertFalse(mManager.getDeviceLoginSyncState());
        deliver(new Intent("com.miui.yellowpage.action.YELLOWPAGE_LOGIN"));
        assertEquals(Arrays.asList("login"), mChanges);
    }

    @Test
    public void anotherDeviceLoggingInInsteadOfThisOneNotifiesLogout() throws Exception {
        mManager.setCurrentDeviceLogin();
        mManager.setDeviceLoginSyncState(true);
        // The server names a different IMEI for the account, so this device must log out.
        mHost.yellowPage.loginDevices.put("u1", "860000000000002");
        deliver(new Intent("com.miui.yellowpage.action.MULTI_DEVICE_LOGIN"));
        assertEquals(Arrays.asList("logout"), mChanges);
        assertFalse(mManager.isDeviceLogin());
    }
}
