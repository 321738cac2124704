package com.miui.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator order service's order history (/netassist/order/queryorderlist): it
 * keeps the orders given to it per SIM and answers code "0" with the order list of the request's
 * IMSI. While set unavailable it answers code "1" (service not available).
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
        JSONArray orders = mOrders.get(new JSONObject(body).optString("imsi"));
        return new JSONObject().put("code", "0").put("orderlist", orders == null ? new JSONArray() : orders).toString();
    }
}
