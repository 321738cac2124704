package com.miui.networkassistant.traffic.purchase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.miui.networkassistant.base.asyn.ThreadPool;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;
import com.miui.networkassistant.ui.fragment.DatausagePurOrderHistoryFragment;
import com.miui.networkassistant.webapi.WebApiAccessHelper;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Tells which partner features this device offers. */
public class CooperationManager {

    /** The partner app whose saving and traffic services traffic saving runs on. */
    private static final String TRAFFIC_SAVING_PACKAGE = "com.trafficctr.miui";

    /** How long the first call for a SIM waits for the order service, so that no screen hangs on it. */
    private static final long ANSWER_WAIT_MILLIS = 1000L;

    /** The order service's purchase-support answers, by IMSI. */
    private static final Map<String, Boolean> sTrafficPurchaseSupport = new ConcurrentHashMap<String, Boolean>();

    public static boolean isTrafficSavingEnable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TRAFFIC_SAVING_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether data packages can be bought for the SIM, as the order service answered. The first
     * call for a SIM asks the service off the main thread and waits at most ANSWER_WAIT_MILLIS for
     * the answer, false without one; the answer is kept for the next calls. A SIM that got no
     * answer is asked again on its next call.
     */
    public static boolean isTrafficPurchaseAvailable(Context context, SimUserInfo simUserInfo) {
        if (!simUserInfo.hasImsi()) {
            return false;
        }
        final String imsi = simUserInfo.getImsi();
        Boolean available = sTrafficPurchaseSupport.get(imsi);
        if (available == null) {
            FutureTask<Boolean> answer = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    boolean supported = WebApiAccessHelper.isTrafficPurchaseSupported(imsi);
                    sTrafficPurchaseSupport.put(imsi, supported);
                    return supported;
                }
            });
            ThreadPool.execute(answer);
            try {
                return answer.get(ANSWER_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.w("CooperationManager", "no purchase-support answer", e);
                return false;
            }
        }
        return available;
    }

    /** Opens the purchase page, the order history of the operated slot's SIM. */
    public static void navigationToTrafficPurchasePage(Context context, SimUserInfo simUserInfo) {
        UniversalFragmentActivity.startWithFragment(context, DatausagePurOrderHistoryFragment.class);
    }
}
