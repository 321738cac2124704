package com.miui.networkassistant.traffic.purchase;

import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.webapi.OrderHistoryListResult;
import com.miui.networkassistant.webapi.WebApiAccessHelper;

/** The purchase screens' calls to the order service for one SIM. Call off the main thread. */
public class PurchaseManager {

    public OrderHistoryListResult getOrderHistoryList(SimUserInfo simUserInfo) {
        return WebApiAccessHelper.getOrderHistoryList(simUserInfo.getImsi());
    }
}
