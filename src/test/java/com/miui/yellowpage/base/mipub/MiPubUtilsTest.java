/*
 * Checks MiPubUtils against the host's yellow-page server and the shadow account manager. A yellow
 * page is fetched once and then served from local storage. Local lookups return stored pages and
 * fetch the rest in the background. The login session is cached until it is invalidated. setUp
 * reuses the device setup from MiPubUpdateServiceTest.
 */
package com.miui.yellowpage.base.mipub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.miui.networkassistant.host.AppHost;
import com.miui.yellowpage.base.mipub.v3.account.LoginSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import miui.provider.yellowpage.model.YellowPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiPubUtilsTest {
    /**
     * The server returns these JSON strings, and toJson must give them back exactly.
     */
    private static final String PAGE_1 = "{\"miid\":\"m1\",\"name\":\"Shop\"}";
    private static final String PAGE_2 = "{\"miid\":\"m2\",\"name\":\"Bank\"}";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = MiPubUpdateServiceTest.startDevice(mApp);
        mHost.yellowPage.yellowPages.put("m1", PAGE_1);
        mHost.yellowPage.yellowPages.put("m2", PAGE_2);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void yellowPageIsFetchedOnceThenFoundStored() {
        assertEquals(PAGE_1, MiPubUtils.getYellowPage(mApp, "m1").toJson());
        // With the server emptied, the second lookup must come from the stored copy. An id never
        // stored gives null.
        mHost.yellowPage.yellowPages.clear();
        assertEquals(PAGE_1, MiPubUtils.getYellowPage(mApp, "m1").toJson());
        assertNull(MiPubUtils.getYellowPage(mApp, "m3"));
        assertEquals(MiPubUpdateServiceTest.IMEI, MiPubUtils.getDeviceId(mApp));
    }

    @Test
    public void localYellowPagesAreReturnedAndTheRestFetchedInTheBackground() throws Exception {
        MiPubUtils.getYellowPage(mApp, "m1");
        // A mutable copy, because getLocalYellowPages removes the ids it finds locally from the
        // set it is given.
        Set<String> miIds = new HashSet<String>(Set.of("m1", "m2"));
        HashMap<String, YellowPage> local = MiPubUtils.getLocalYellowPages(mApp, miIds);
        assertEquals(Collections.singleton("m1"), local.keySet());
        // Only m2, which was not stored, is left in the set to be fetched in the background.
        assertEquals(Collections.singleton("m2"), miIds);
        // Waits for the background fetch, after which a second local lookup finds m2.
        MiPubUpdateServiceTest.awaitThreadPool();
        assertEquals(PAGE_2, MiPubUtils.getLocalYellowPages(mApp, miIds).get("m2").toJson());
    }

    @Test
    public void loginSessionIsCachedOnceAndRemovedByInvalidLoginSession() {
        AccountManager accountManager = AccountManager.get(mApp);
        Account account = accountManager.getAccountsByType("com.xiaomi")[0];
        accountManager.setAuthToken(account, "spbook", "token-1");
        LoginSession session = MiPubUtils.getLoginSession(mApp);
        assertTrue(session.toJSONString().contains("token-1"));
        // A new token in the account manager must not change the cached session.
        accountManager.setAuthToken(account, "spbook", "token-2");
        assertEquals(session.toJSONString(), MiPubUtils.getLoginSession(mApp).toJSONString());
        // Invalidating the session drops the cache, so the next call picks up token-2.
        MiPubUtils.invalidLoginSession(mApp, session);
        assertTrue(MiPubUtils.getLoginSession(mApp).toJSONString().contains("token-2"));
    }
}
