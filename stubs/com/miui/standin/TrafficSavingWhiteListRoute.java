package com.miui.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in endpoint of the saving whitelist server: answers the apps and hosts
 * given to it, in the server's answer form (code, whitepkgs, whitehosts).
 */
public class TrafficSavingWhiteListRoute implements StandInServer.Route {

    public static final String PATH = "/netassist/opera/querywhitelist";

    private List<String> mPackages = new ArrayList<String>();
    private List<String> mHosts = new ArrayList<String>();

    public synchronized void setWhiteList(List<String> packages, List<String> hosts) {
        mPackages = new ArrayList<String>(packages);
        mHosts = new ArrayList<String>(hosts);
    }

    @Override
    public synchronized String answer(String query, String body) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("code", "0");
        answer.put("whitepkgs", new JSONArray(mPackages));
        answer.put("whitehosts", new JSONArray(mHosts));
        return answer.toString();
    }
}
