package com.miui.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator order service's order history (/netassist/order/queryorderlist): it
 * keeps the orders given to it per SIM (by IMSI) and answers code "0" with that SIM's order list.
 * While set unavailable it answers code "1" (service not available), as the real service does
 * when it cannot serve.
 */
public class OrderHistoryRoute implements StandInServer.Route {

    public static final String PATH = "/netassist/order/queryorderlist";

    private final Map<String, JSONArray> mOrders = new ConcurrentHashMap<String, JSONArray>();
    private volatile boolean mAvailable = true;

    public void addOrder(String imsi, String productName, String productPrice, String productTime) throws Exception {
        JSONArray orders = mOrders.get(imsi);
        if (orders == null) {
            orders = new JSONArray();
            mOrders.put(imsi, orders);
        }
        orders.put(new JSONObject().put("productname", productName).put("productprice", productPrice)
                .put("producttime", productTime));
    }

    public void setAvailable(boolean available) {
        mAvailable = available;
    }

    @Override
    public String answer(String query, String body) throws Exception {
        if (!mAvailable) {
            return new JSONObject().put("code", "1").put("desc", "service not available").toString();
        }
        JSONArray orders = mOrders.get(param(query, body, "imsi"));
        return new JSONObject().put("code", "0").put("orderlist", orders == null ? new JSONArray() : orders).toString();
    }

    /** A form-encoded parameter of the query or the body. */
    static String param(String query, String body, String name) {
        for (String pair : (query + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(pair.substring(0, eq))) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
