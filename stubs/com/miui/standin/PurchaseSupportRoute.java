package com.miui.standin;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the operator order service's purchase-support check
 * (/netassist/order/supportfloworder): it answers code "0" with status "0" (online) for the
 * request's IMSI when that SIM was given to it as supported, and status "1" (not online) else.
 */
public class PurchaseSupportRoute implements StandInServer.Route {

    public static final String PATH = "/netassist/order/supportfloworder";

    private final Set<String> mSupportedImsis = new CopyOnWriteArraySet<String>();

    public void setSupported(String imsi, boolean supported) {
        if (supported) {
            mSupportedImsis.add(imsi);
        } else {
            mSupportedImsis.remove(imsi);
        }
    }

    @Override
    public String answer(String query, String body) throws Exception {
        String status = mSupportedImsis.contains(new JSONObject(body).optString("imsi")) ? "0" : "1";
        return "{\"code\":\"0\",\"status\":\"" + status + "\"}";
    }
}
