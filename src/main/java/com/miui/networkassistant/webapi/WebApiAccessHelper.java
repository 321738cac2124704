package com.miui.networkassistant.webapi;

import com.miui.networkassistant.traffic.correction.ITrafficCorrection.TrafficUsedStatus;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's calls to its web servers: a JSON request body is posted to the URL of Constants and
 * the JSON answer is read. When the system property server.root is set, it takes the place of
 * the URL's scheme and host.
 */
public class WebApiAccessHelper {

    private static final String PROPERTY_SERVER_ROOT = "server.root";

    private static final int TIMEOUT = 10000;

    /** The used amount of the SIM's package, in bytes, as the operator counts it. */
    public static TrafficUsedStatus queryDataUsage(String imsi, int operator) {
        try {
            JSONObject params = new JSONObject();
            params.put(Constants.JSON_KEY_APP_PCODE, Constants.UUID_API_LEFTFLOW);
            params.put(Constants.JSON_KEY_APP_IMSI, imsi);
            params.put(Constants.JSON_KEY_APP_OPERTYPE, operator);
            JSONObject result = new JSONObject(post(Constants.URL_FLOW_QUERY_DATAUSAGE, params));
            if (Constants.RETURN_CODE_OK.equals(result.optString(Constants.JSON_KEY_RET_CODE))) {
                return new TrafficUsedStatus(true, (long) (result.getDouble(Constants.JSON_KEY_RET_USEDFLOW) * Constants.MEGA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new TrafficUsedStatus(false, 0L);
    }

    /** The server's saving whitelist for this device; a result that is no success on failure. */
    public static TrafficSavingWhiteListResult getTrafficSavingWhiteList(String imei) {
        try {
            JSONObject params = new JSONObject();
            params.put(Constants.JSON_KEY_APP_IMEI, imei);
            return new TrafficSavingWhiteListResult(post(Constants.URL_OPERA_TRAFFIC_SAVING_WHITELIST, params));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new TrafficSavingWhiteListResult(null);
    }

    /** Whether the operator's order service sells data packages to the SIM; throws when it gives no answer. */
    public static boolean isTrafficPurchaseSupported(String imsi) throws Exception {
        JSONObject result = new JSONObject(post(Constants.URL_ORDER_CHECK_PURCHASE_ONLINE,
                new JSONObject().put(Constants.JSON_KEY_APP_IMSI, imsi)));
        return Constants.RETURN_CODE_OK.equals(result.optString(Constants.JSON_KEY_RET_CODE))
                && Constants.RETURN_CODE_FEATURE_ONLINE.equals(result.optString(Constants.JSON_KEY_RET_STATUS));
    }

    /** The SIM's orders as the order service answers them; a result without response when it gives none. */
    public static OrderHistoryListResult getOrderHistoryList(String imsi) {
        try {
            return new OrderHistoryListResult(post(Constants.URL_ORDER_HISTORY,
                    new JSONObject().put(Constants.JSON_KEY_APP_IMSI, imsi)));
        } catch (Exception e) {
            e.printStackTrace();
            return new OrderHistoryListResult(null);
        }
    }

    /** Posts the params as JSON and gives back the answer's body. */
    static String post(String url, JSONObject params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl(url)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                body.write(buf, 0, len);
            }
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    static String getServerUrl(String url) throws Exception {
        String root = System.getProperty(PROPERTY_SERVER_ROOT);
        if (root == null) {
            return url;
        }
        URI uri = new URI(url);
        return root + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
}
