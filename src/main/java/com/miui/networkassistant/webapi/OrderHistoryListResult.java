package com.miui.networkassistant.webapi;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to the order history query of a SIM: its return code and the orders. An
 * empty or unreadable answer counts as no response. toJson gives back the answer as it came, which
 * is what the screen caches and compares.
 */
public class OrderHistoryListResult implements IJSONable {

    private String mJson;
    private String mCode;
    private boolean mResponsed;
    private List<OrderHistoryDataItem> mOrderHistoryDataItems = new ArrayList<OrderHistoryDataItem>();

    public OrderHistoryListResult(String json) {
        parseJson(json);
    }

    public boolean isResponsed() {
        return mResponsed;
    }

    public boolean isSuccess() {
        return mResponsed && Constants.RETURN_CODE_OK.equals(mCode);
    }

    public List<OrderHistoryDataItem> getmOrderHistoryDataItems() {
        return mOrderHistoryDataItems;
    }

    @Override
    public boolean parseJson(String json) {
        mJson = json;
        mResponsed = false;
        mOrderHistoryDataItems = new ArrayList<OrderHistoryDataItem>();
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(json);
            mCode = object.getString(Constants.JSON_KEY_RET_CODE);
            JSONArray orders = object.optJSONArray(Constants.JSON_KEY_RET_ORDERLIST);
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                mOrderHistoryDataItems.add(new OrderHistoryDataItem(
                        order.optString(Constants.JSON_KEY_RET_PRODUCTNAME),
                        order.optString(Constants.JSON_KEY_RET_PRODUCTPRICE),
                        order.optString(Constants.JSON_KEY_RET_PRODUCTTIME)));
            }
            mResponsed = true;
        } catch (JSONException e) {
            mOrderHistoryDataItems.clear();
        }
        return mResponsed;
    }

    @Override
    public String toJson() {
        return mJson;
    }

    /** One order: the product bought, its price and the time it was ordered. */
    public static class OrderHistoryDataItem {
        public final String productName;
        public final String productPrice;
        public final String productTime;

        public OrderHistoryDataItem(String productName, String productPrice, String productTime) {
            this.productName = productName;
            this.productPrice = productPrice;
            this.productTime = productTime;
        }
    }
}
