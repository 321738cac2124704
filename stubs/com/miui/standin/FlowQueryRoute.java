package com.miui.standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the operator flow-query endpoint: answers the used amount (in MB) of the package
 * that it holds for the IMSI in the request; code 1 (service not available) for an IMSI it does
 * not know.
 */
public class FlowQueryRoute implements StandInServer.Route {

    public static final String PATH = "/netassist/flow/queryflow";

    private final Map<String, Double> mUsage = new HashMap<String, Double>();

    public synchronized void setUsage(String imsi, double usedMb) {
        mUsage.put(imsi, usedMb);
    }

    @Override
    public synchronized String answer(String query, String body) throws Exception {
        Double usage = mUsage.get(new JSONObject(body).optString("imsi"));
        JSONObject result = new JSONObject();
        if (usage == null) {
            return result.put("code", "1").put("desc", "unknown imsi").toString();
        }
        return result.put("code", "0").put("usedflow", usage).toString();
    }
}
