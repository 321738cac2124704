/*
 * Records usage events as JSON rows in a local statistics content provider and later uploads them
 * to a tracking endpoint in signed batches. The public view, click and transaction helpers check
 * their arguments and build an extra map, often filled from the yellow page provider by
 * getYellowPageBaseInfo. They hand it to logEvent, which adds device, SIM, locale, location and
 * account fields on a thread pool and inserts one row. uploadData reads up to 1000 of the newest
 * rows and posts them 20 at a time, each batch signed by Util.getKeyFromParams. It deletes a
 * batch's rows only after an HTTP 200, and both logging and uploading stop when
 * Permission.networkingAllowed returns false.
 */
package com.miui.yellowpage.base.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.miui.yellowpage.base.model.City;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.provider.BatchOperation;
import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.model.YellowPage;
import miui.provider.yellowpage.utils.Device;
import miui.provider.yellowpage.utils.Log;
import miui.provider.yellowpage.utils.Network;
import miui.provider.yellowpage.utils.Sim;
import miui.provider.yellowpage.utils.ThreadPool;
import miui.provider.yellowpage.utils.XiaomiAccount;
import miui.util.CoderUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessStatistic {

    private static final String TAG = "BusinessStatistic";

    /**
     * Values stored under sDataType. "yellowpage" marks sData as a JSON object of yellow page
     * fields, and "module" marks it as a hot category id.
     */
    public static class ClickTypes {
        public static final String YELLOW_PAGE = "yellowpage";
        public static final String MODULE = "module";
    }

    /**
     * Display names given to logEvent. A caller may pass one as the display or as the subDisplay,
     * which is stored as source.
     */
    public static class Display {
        public static final String CALL = "call";
        public static final String SMS = "sms";
        public static final String NAVIGATION = "navigation";
        public static final String SEARCH_NAVIGATION = "search_navigation";
        public static final String RECHARGE = "recharge";
        public static final String HOME = "home";
        public static final String COUPON = "coupon";
        public static final String WEB = "web";
        public static final String FLOW_OF_PACKAGES = "flowOfPackages";
        public static final String EXPRESS_INQUIRY = "expressInquery";// 快递查询
        public static final String CATEGORY = "category";
        public static final String MORE_COUPON = "morecoupon";
        public static final String REVIEW = "review";
        public static final String PHOTO = "photo";
    }

    /**
     * Key names used in each stored JSON row and in its nested extra object. uploadData sends
     * stored rows unchanged, so rows written before a rename keep the old names.
     */
    private static class DataKeys {
        private static final String SEARCH_KEY = "searchKey";// 搜索的关键字
        private static final String SEARCH_INDEX = "searchIndex";// 点击了搜索结果里的第几个
        private static final String YELLOW_PAGE_DATA = "sData";// 名称/电话,一个黄页条目的数据。
        private static final String YELLOW_PAGE_DATA_TYPE = "sDataType"; // 区分sData的类型，是名称还是电话
        private static final String YELLOW_PAGE_ID = "sId";// 黄页ID
        private static final String YELLOW_PAGE_PROVIDER_ID = "sProvider";
        private static final String YELLOW_PAGE_CATE_ID = "sCatId";
        private static final String YELLOW_PAGE_HOT_CATE_ID = "sHotCatId";
        private static final String YELLOW_PAGE_LOC_ID = "sLocId";
        /**
         * Set to "1" when the phone call matched a yellow page and "0" otherwise.
         */
        private static final String YELLOW_PAGE_HIT = "hit";
        private static final String HOT_CATEGORY_ID = "hotCatId";
        private static final String COUPON_ID = "couponId";// 优惠券ID
        private static final String ORDER_ID = "orderId";// 交易ID

        private static final String USER_ID = "uid";
        private static final String IMEI = "imei";
        private static final String LOC_ID = "loc_id";
        private static final String SIM = "sim";
        private static final String COUNTRY = "country";
        private static final String LANGUAGE = "language";
        private static final String USER_AGENT = "User-Agent";
        private static final String EVENT = "event";// 操作类型
        private static final String DISPLAY = "display";// 操作类型的展现形式
        private static final String SOURCE = "source";// 操作类型的展现来源
        /**
         * Holds the same millisecond value that logEvent writes to the row's date column, which
         * uploadData sorts on.
         */
        private static final String DATE = "date";// 日期
        private static final String EXTRA = "extra";// 附加数据
        private static final String NET_WORK_TYPE = "networkType";

        /**
         * Read from the clock separately and just before DATE, so the two can differ by a few
         * milliseconds.
         */
        private static final String TIME_STAMP = "timeStamp";
        private static final String NUMBER = "number";// 电话号码
        private static final String URL = "url";
    }

    /**
     * The three event kinds. logEvent drops any call whose event is empty.
     */
    private static class Event {
        public static final String VIEW = "view";
        public static final String CLICK = "click";
        public static final String TRANSACTION = "transaction";
    }

    /**
     * Sent as form field "t" in every upload batch, and covered by the signature.
     */
    private static final String TRACK_ID = "miui_yellowpage";
    private static final String TRACK_URL = "https://tracking.example/tracks";
    private static final String TRACK_PARAM_ID = "t";
    private static final String TRACK_PARAM_VALUE = "value";
    /**
     * The signature field is added after "t" and "value", so the signature covers only those two
     * fields.
     */
    private static final String TRACK_PARAM_SIGN = "s";

    /**
     * Synchronized on the class, so only one upload runs at a time in this process and two calls
     * cannot post and delete the same rows together. Returns true when there were no rows or every
     * batch got an HTTP 200. It returns false on the first batch that fails, with no network, or
     * when networking is not allowed.
     */
    public static synchronized boolean uploadData(Context context) {
        if (!Network.isNetWorkConnected(context)) {
            return false;
        }
        if (!Permission.networkingAllowed(context)) {
            return false;
        }
        // The sort order string carries "LIMIT 1000", so only the 1000 newest rows are read. Older
        // rows wait for a later call.
        Cursor cursor = context.getContentResolver().query(StatisticContract.CONTENT_URI,
                new String[]{
                        "_id",
                        "data"
                }, null, null, "date DESC LIMIT 1000");

        if (cursor == null) {
            return false;
        }

        try {
            // Collects the _id of every row in the current batch so that the rows can be deleted
            // once the batch is accepted.
            HashSet<Long> batchIds = new HashSet<Long>();
            HttpClient httpclient = Util.getHttpClient();
            List<String> jsonObjectList = new ArrayList<String>();
            List<NameValuePair> params;
            while (cursor.moveToNext()) {
                batchIds.add(cursor.getLong(0));
                jsonObjectList.add(cursor.getString(1));
                // upload in batches of 20 records, plus the remainder at the end
                if (jsonObjectList.size() >= 20 || cursor.isLast()) {
                    params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair(TRACK_PARAM_ID, TRACK_ID));
                    params.add(new BasicNameValuePair(TRACK_PARAM_VALUE,
                            Util.encodeBase64ToString(Util.toJSONArray(jsonObjectList))));
                    // getKeyFromParams sorts the list in place by name, giving t then value, and
                    // the sign entry is appended after that.
                    params.add(new BasicNameValuePair(TRACK_PARAM_SIGN, Util.getKeyFromParams(params)));
                    // Cleared here but batchIds is kept, because batchIds still names the rows to
                    // delete once the POST succeeds.
                    jsonObjectList.clear();
                    // Each batch gets a new request, and that same request object is sent again on
                    // the single retry.
                    HttpPost httpPost = new HttpPost(TRACK_URL);
                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    HttpResponse response = httpclient.execute(httpPost);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        Log.d(TAG, "Upload " + batchIds.size() + " datas success !");
                        // Rows are deleted only after the server accepts them. A later failure
                        // returns without deleting anything else, so batches already sent stay
                        // deleted and the rest remain for the next call.
                        deleteStatisticData(context, batchIds);
                        batchIds.clear();
                    } else {
                        // Retries exactly once, and only while the device still reports a
                        // connection. A second failure ends the whole upload.
                        if (Network.isNetWorkConnected(context)) {
                            Log.e(TAG, "Upload " + batchIds.size() + " failed, try one time");
                            response = httpclient.execute(httpPost);
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                Log.e(TAG, "After one try, upload " + batchIds.size() + " success!");
                                deleteStatisticData(context, batchIds);
                                batchIds.clear();
                            } else {
                                Log.e(TAG, "After one try, upload " + batchIds.size() + " failed......");
                                return false;
                            }
                        } else {
                            Log.e(TAG, "Wanna one try, but the network is not connected.....");
                            return false;
                        }
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early returns inside the loop, so the cursor is
            // never left open.
            cursor.close();
        }
    }

    /**
     * Logs a view with display "home" and the caller's display as source. The extra holds the
     * page's ids, or stays empty when the page is not in the provider.
     */
    public static void viewYellowPageDetail(Context context,
                                            String yellowPageId, String display) {
        if (TextUtils.isEmpty(yellowPageId)) {
            return;
        }
        HashMap<String, String> yellowPageBaseInfo = getYellowPageBaseInfo(context, yellowPageId);
        logEvent(context, Event.VIEW, Display.HOME, display, yellowPageBaseInfo);
    }

    /**
     * callType is folded into the source, so callType 2 is stored as "phone_2". The raw number is
     * always stored under "number".
     */
    public static void viewYellowPageInPhoneCall(Context context,
                                                 String number, int callType, boolean hitYellowPage,
                                                 String ypId) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();
        if (hitYellowPage) {
            // Page ids are looked up only for a hit with a known id. A hit without an id records
            // hit "1" alone.
            if (!TextUtils.isEmpty(ypId)) {
                extra.putAll(getYellowPageBaseInfo(context, ypId));
            }
            extra.put(DataKeys.YELLOW_PAGE_HIT, "1");
        } else {
            extra.put(DataKeys.YELLOW_PAGE_HIT, "0");
        }
        extra.put(DataKeys.NUMBER, number);
        logEvent(context, Event.VIEW, Display.HOME, "phone_" + callType, extra);
    }

    /**
     * Logs a view of a hot category under display "category". navigation clicks with a URL also
     * reach this method.
     */
    public static void viewHotCategoryDetail(Context context,
                                             String id, String display) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put(DataKeys.HOT_CATEGORY_ID, id);
        logEvent(context, Event.VIEW, Display.CATEGORY, display, extra);
    }

    /**
     * Web page views carry an empty source string and the viewed URL in extra.
     */
    public static void viewWebPageUrl(Context context,
                                      String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put(DataKeys.URL, url);
        logEvent(context, Event.VIEW, Display.WEB, "", extra);
    }

    /**
     * Passes a null extra, so the stored row has no extra object at all.
     */
    public static void viewNormalDisplay(Context context,
                                            String display, String subDisplay) {
        if (TextUtils.isEmpty(display)) {
            return;
        }
        logEvent(context, Event.VIEW, display, subDisplay, null);
    }

    /**
     * keyword is not checked. positionInSearchList is stored as text, so index 3 becomes "3".
     */
    public static void clickSearchItem(Context context, String keyword,
                                       String display, String dataType, String data,
                                       int positionInSearchList) {
        if (TextUtils.isEmpty(dataType) || TextUtils.isEmpty(data)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put(DataKeys.YELLOW_PAGE_DATA, data);
        extra.put(DataKeys.YELLOW_PAGE_DATA_TYPE, dataType);
        extra.put(DataKeys.SEARCH_INDEX, String.valueOf(positionInSearchList));
        extra.put(DataKeys.SEARCH_KEY, keyword);
        logEvent(context, Event.CLICK, display, "", extra);
    }

    /**
     * Extra comes from getYellowPageBaseInfo plus the coupon id. The caller's display goes to
     * source, and display is always "coupon".
     */
    public static void clickCoupon(Context context, String ypId, String couponId,
                                   String display) {
        if (TextUtils.isEmpty(ypId)) {
            return;
        }
        HashMap<String, String> extra = getYellowPageBaseInfo(context, ypId);
        extra.put(DataKeys.COUPON_ID, couponId);
        logEvent(context, Event.CLICK, Display.COUPON, display, extra);
    }

    /**
     * Same pattern as clickCoupon, under display "morecoupon" and without a coupon id.
     */
    public static void clickMoreCoupon(Context context, String ypId,
                                       String display) {
        if (TextUtils.isEmpty(ypId)) {
            return;
        }
        HashMap<String, String> extra = getYellowPageBaseInfo(context, ypId);
        logEvent(context, Event.CLICK, Display.MORE_COUPON, display, extra);
    }

    /**
     * Same pattern as clickMoreCoupon, under display "review".
     */
    public static void clickReview(Context context, String ypId,
                                       String display) {
        if (TextUtils.isEmpty(ypId)) {
            return;
        }
        HashMap<String, String> extra = getYellowPageBaseInfo(context, ypId);
        logEvent(context, Event.CLICK, Display.REVIEW, display, extra);
    }

    /**
     * Same pattern as clickMoreCoupon, under display "photo".
     */
    public static void clickPhoto(Context context, String ypId,
                                String display) {
        if (TextUtils.isEmpty(ypId)) {
            return;
        }
        HashMap<String, String> extra = getYellowPageBaseInfo(context, ypId);
        logEvent(context, Event.CLICK, Display.PHOTO, display, extra);
    }

    /**
     * Requires the page id, the data type and the data. The page's ids and the clicked item share
     * one extra map, and the event is logged under display "home".
     */
    public static void clickYellowPageItem(Context context, String ypId,
                                           String dataType, String data, String display) {
        if (TextUtils.isEmpty(ypId) || TextUtils.isEmpty(dataType) || TextUtils.isEmpty(data)) {
            return;
        }
        HashMap<String, String> extra = getYellowPageBaseInfo(context, ypId);
        extra.put(DataKeys.YELLOW_PAGE_DATA_TYPE, dataType);
        extra.put(DataKeys.YELLOW_PAGE_DATA, data);

        logEvent(context, Event.CLICK, Display.HOME, display, extra);

    }

    /**
     * With a non-empty URL this writes two rows, a view of the hot category with source
     * "navigation" and then the click. Without a URL only the click is written.
     */
    public static void clickNavigationItem(Context context, String hotCategoryId,
                                           String categoryUrl) {
        if (TextUtils.isEmpty(hotCategoryId)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put(DataKeys.YELLOW_PAGE_DATA_TYPE, ClickTypes.MODULE);
        extra.put(DataKeys.YELLOW_PAGE_DATA, hotCategoryId);
        if (!TextUtils.isEmpty(categoryUrl)) {
            extra.put(DataKeys.URL, categoryUrl);
            viewHotCategoryDetail(context, hotCategoryId, Display.NAVIGATION);
        }

        logEvent(context, Event.CLICK, Display.NAVIGATION, "", extra);
    }

    /**
     * Unlike the other page clicks, this packs the page fields into one JSON string under sData
     * with sDataType "yellowpage". getYellowPageBaseInfo never returns null, but when the page is
     * unknown its map is empty, jo stays null and nothing is logged.
     */
    public static void clickCategoryYellowPageItem(Context context, String ypId) {
        if (TextUtils.isEmpty(ypId)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();
        HashMap<String, String> ypExtra = getYellowPageBaseInfo(context, ypId);
        if (ypExtra != null) {
            JSONObject jo = null;
            Set<Map.Entry<String, String>> entrySet = ypExtra.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                try {
                    if (jo == null) {
                        jo = new JSONObject();
                    }
                    jo.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (jo != null) {
                extra.put(DataKeys.YELLOW_PAGE_DATA, jo.toString());
                extra.put(DataKeys.YELLOW_PAGE_DATA_TYPE, ClickTypes.YELLOW_PAGE);
                logEvent(context, Event.CLICK, Display.CATEGORY, "", extra);
            }
        }
    }

    /**
     * Same extra as clickNavigationItem, but logged under display "category" and with no extra
     * view event.
     */
    public static void clickCategoryModuleItem(Context context, String hotCategoryId,
                                               String categoryUrl) {
        if (TextUtils.isEmpty(hotCategoryId)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();

        extra.put(DataKeys.YELLOW_PAGE_DATA_TYPE, ClickTypes.MODULE);
        extra.put(DataKeys.YELLOW_PAGE_DATA, hotCategoryId);
        if (!TextUtils.isEmpty(categoryUrl)) {
            extra.put(DataKeys.URL, categoryUrl);
        }
        logEvent(context, Event.CLICK, Display.CATEGORY, "", extra);
    }

    /**
     * sDataType is the literal "number", and the originating page and action are stored under
     * "url" and "action".
     */
    public static void clickWebViewNumber(Context context, String number, String orignPage, String action) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put(DataKeys.YELLOW_PAGE_DATA_TYPE, DataKeys.NUMBER);
        extra.put(DataKeys.YELLOW_PAGE_DATA, number);
        extra.put(DataKeys.URL, orignPage);
        extra.put("action", action);
        logEvent(context, Event.CLICK, Display.WEB, "", extra);
    }

    /**
     * Requires both display and orderId. orderType becomes the source, and only the order id goes
     * into extra.
     */
    public static void transaction(Context context, String display, String orderId, String orderType) {
        if (TextUtils.isEmpty(display) || TextUtils.isEmpty(orderId)) {
            return;
        }
        HashMap<String, String> extra = new HashMap<String,String>();
        extra.put(DataKeys.ORDER_ID, orderId);
        logEvent(context, Event.TRANSACTION, display, orderType, extra);
    }

    /**
     * Helpers used by uploadData to build the HTTP client, encode a batch and sign the form
     * fields.
     */
    private static final class Util {

        /**
         * The 30 second limit applies to the connect, to each socket read and to waiting for a
         * pooled connection.
         */
        private static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;

        /**
         * uploadData creates one client per call and reuses it for every batch and retry in that
         * call.
         */
        public static HttpClient getHttpClient() {
            HttpClient httpClient = new DefaultHttpClient();
            final HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
            ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
            return httpClient;
        }

        /**
         * The three parts are joined after "&" at the end of the signed string. Changing any of
         * them changes every signature.
         */
        private static final String SALT_P1 = "<salt-part-1>";
        private static final String SALT_P2 = "<salt-part-2>";
        private static final String SALT_P3 = "<salt-part-3>";

        /**
         * Generate the key from given parameters. This method will sort the
         * `params`, and use the following way to generate key: 1. concat the
         * sorted paramers, say, `sorted_params` 2. concat `sorted_params` with
         * the `SALT`, say, `sorted_params&SALT`. And `SALT` is a string
         * generated by concating `SALT_P1`, `SALT_P2` and `SALT_P3`. 3. encode
         * `sorted_params&SALT` with base64 and get `ret` 4. return the md5
         * digest of `ret`
         *
         * @param params a list of NameValuePair
         * @return the generated key
         */
        public static String getKeyFromParams(List<NameValuePair> params) {
            // sort the list by name
            Collections.sort(params, new Comparator<NameValuePair>() {
                // Compares names only, with case-sensitive String ordering. The values never
                // affect the order.
                public int compare(NameValuePair o1, NameValuePair o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            // Example: fields t=A and value=B give "t=A&value=B&" followed by the salt. Values go
            // in raw, unlike the URL-encoded form body.
            StringBuilder sb = new StringBuilder();
            sb.append(formatUrlParams(params));
            sb.append("&").append(SALT_P1);
            sb.append(SALT_P2);
            sb.append(SALT_P3);

            // The Base64 bytes of the whole string are hashed, not the string itself.
            return getMd5Digest(CoderUtils.encodeBase64(sb.toString()));
        }

        /**
         * Encode the string to base64.
         *
         * @param origin the origin (json) string
         * @return the encoded string
         */
        public static String encodeBase64ToString(String origin) {
            // NO_WRAP keeps the output on one line. uploadData only passes a non-empty batch, so
            // the input here is never a null array string.
            return Base64.encodeToString(origin.getBytes(), Base64.NO_WRAP);
        }

        /**
         * Turn a list of (JSON) string into JSON Array, in which
         * each item is a (JSON Object) string
         *
         * @param jsonObjectList a list of JSON Object String
         * @return the corresponding JSON Array String
         */
        public static String toJSONArray(List<String> jsonObjectList) {
            // Returns null for a null or empty list. An entry that does not parse as a JSON object
            // is skipped after its stack trace is printed.
            String s = null;
            if (jsonObjectList != null && jsonObjectList.size() != 0) {
                JSONArray arr = new JSONArray();
                for (String str : jsonObjectList) {
                    try {
                        JSONObject json = new JSONObject(str);
                        arr.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (arr != null) {
                    s = arr.toString();
                }
            }
            return s;
        }

        private static String getMd5Digest(byte[] raw) {
            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
                md5.update(raw);

                // Signum 1 makes the digest a positive number, and %032X pads it to 32 uppercase
                // hex digits. A digest equal to 0xABC prints as 29 zeros followed by "ABC".
                BigInteger hash = new BigInteger(1, md5.digest());
                return String.format("%1$032X", hash);
            } catch (NoSuchAlgorithmException lException) {
                // Every Java platform must provide MD5, so this is not reached in practice.
                throw new RuntimeException(lException);
            }
        }

        /**
         * Joins name=value pairs with "&" in list order without encoding. An empty list gives "".
         */
        private static String formatUrlParams(
                List<? extends NameValuePair> parameters) {
            StringBuilder result = new StringBuilder();
            for (final NameValuePair parameter : parameters) {
                if (result.length() > 0) {
                    result.append("&");
                }
                result.append(parameter.getName());
                result.append("=");
                result.append(parameter.getValue());
            }
            return result.toString();
        }
    }

    /**
     * Builds one delete per row id, matched on _id. The pending batch runs whenever it holds more
     * than 100 operations, and once more at the end for the remainder. Null or empty input does
     * nothing.
     */
    private static void deleteStatisticData(Context context, HashSet<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }
        Log.d(TAG, "Delete the uploaded data ");
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), "miui.yellowpage");
        Iterator<Long> it = ids.iterator();
        while (it.hasNext()) {
            long id = it.next();
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(StatisticContract.CONTENT_URI);
            builder.withSelection("_id = ?",
                    new String[]{String.valueOf(id)});
            batchOperation.add(builder.build());
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        if (batchOperation.size() > 0) {
            batchOperation.execute();
        }
    }

    /**
     * Reads the page's stored JSON by yid and parses it with YellowPage.fromJson. It never returns
     * null. A missing row, a null cursor or a parse failure yields an empty map, otherwise the map
     * holds sId, sProvider, sCatId, sLocId and sHotCatId.
     */
    private static HashMap<String, String> getYellowPageBaseInfo(Context context, String ypId) {
        HashMap<String, String> extra = new HashMap<String, String>();
        Cursor cursor = context.getContentResolver().query(YellowPageContract.YellowPage.CONTENT_URI,
                new String[]{
                        "content"
                }, "yid = ?", new String[]{
                ypId
        }, null);

        YellowPage yellowPage = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String yellowPageJson = cursor.getString(0);
                    yellowPage = YellowPage.fromJson(yellowPageJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (yellowPage != null) {
            extra.put(DataKeys.YELLOW_PAGE_ID, ypId);
            extra.put(DataKeys.YELLOW_PAGE_PROVIDER_ID, String.valueOf(yellowPage.getProviderId()));
            extra.put(DataKeys.YELLOW_PAGE_CATE_ID, yellowPage.getCatId());
            extra.put(DataKeys.YELLOW_PAGE_LOC_ID, yellowPage.getLocId());
            extra.put(DataKeys.YELLOW_PAGE_HOT_CATE_ID, yellowPage.getHotCatId());
        }
        return extra;
    }

    /**
     * Returns the loc id of the city GeoLocationManager currently holds, or null when none is
     * known.
     */
    private static String getLocId(Context context) {
        Log.d(TAG, "bussness stats getLocId");

        City current = GeoLocationManager.getInstance(context.getApplicationContext()).getCity();
        return (current != null ? current.getLocId() : null);
    }

    /**
     * Returns at once, and the row is built and inserted later on a ThreadPool thread. extra is
     * read on that thread, so the caller must not change it after this call. Both event and
     * display must be non-empty.
     */
    public static void logEvent(final Context context, String event, String display,
                                  String subDisplay, Map<String, String> extra) {
        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(display)) {
            return;
        }
        if (!Permission.networkingAllowed(context)) {
            return;
        }

        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put(DataKeys.IMEI, Device.getIMEI(context));

                    // One SIM stores the op code of the ready slot, and two SIMs store
                    // "codeA-codeB" for slots 0 and 1. Any other count leaves an empty string.
                    int simCount = Sim.getSimCount(context);
                    String mobileCode = "";
                    if (simCount == 1) {
                        mobileCode = Sim.getSimOpCode(context, Sim.getReadySimIndexOnOneInserted(context));
                    } else if (simCount == 2) {
                        mobileCode = Sim.getSimOpCode(context, 0) + "-" + Sim.getSimOpCode(context, 1);
                    }

                    json.put(DataKeys.SIM, mobileCode);
                    json.put(DataKeys.COUNTRY, Device.getCountry(context));
                    json.put(DataKeys.LANGUAGE, Device.getLanguage(context));
                    json.put(DataKeys.LOC_ID, getLocId(context));
                    json.put(DataKeys.NET_WORK_TYPE, Network.getActiveNetworkType(context));
                    json.put(DataKeys.EVENT, event);
                    json.put(DataKeys.DISPLAY, display);
                    json.put(DataKeys.SOURCE, subDisplay);
                    json.put(DataKeys.TIME_STAMP, System.currentTimeMillis());
                    json.put(DataKeys.USER_AGENT, Device.getUserAgent(context));

                    // Only for a logged-in account, and the account name is stored as its
                    // encodeSHA hash rather than in plain form.
                    if (XiaomiAccount.hasLogin(context)) {
                        json.put(DataKeys.USER_ID, CoderUtils.encodeSHA(XiaomiAccount.getAccount(context).name));
                    }

                    // The single `now` value fills both the JSON date and the row's date column,
                    // so the upload order matches the event time.
                    long now = System.currentTimeMillis();
                    json.put(DataKeys.DATE, now);
                    if (extra != null) {
                        JSONObject extraJson = new JSONObject();
                        Set<Map.Entry<String, String>> entrySet = extra.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            // A null value leaves its key out, because JSONObject.put removes the
                            // mapping when given null.
                            extraJson.put(entry.getKey(), entry.getValue());
                        }
                        json.put(DataKeys.EXTRA, extraJson);
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("date", now);
                    cv.put("data", json.toString());
                    context.getContentResolver().insert(StatisticContract.CONTENT_URI, cv);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

}
