package com.miui.standin;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the operator order service's purchase-support check
 * (/netassist/order/supportfloworder): the SIMs given to it by IMSI are supported. It answers
 * code "0" with status "0" (online) for those and status "1" (not online) for the others.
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
    public String answer(String query, String body) {
        String imsi = OrderHistoryRoute.param(query, body, "imsi");
        String status = mSupportedImsis.contains(imsi) ? "0" : "1";
        return "{\"code\":\"0\",\"status\":\"" + status + "\"}";
    }
}
