/*
 * Gives one settings object per slot, backed by a private preferences file named after the card's
 * IMSI, or after the slot when no IMSI can be read. getInstance reads the slot's IMSI on each call
 * and replaces the cached object when the card or the application context has changed, so callers
 * should fetch it again rather than hold it across card changes. Card name, roaming and SMS
 * ability are read live from the system on each call. Every other value comes from the preferences
 * file, and each setter commits synchronously.
 */
package com.miui.networkassistant.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miui.networkassistant.dual.SimCardHelper;

/**
 * The user's settings and correction results for the SIM in one slot, stored per IMSI, so that a
 * card keeps its settings when it moves to another slot or comes back.
 */
public class SimUserInfo {

    /**
     * Sentinel stored nowhere: getOperator returns it only while no operator has been written.
     */
    public static final int OPERATOR_NOT_SET = -1;

    /**
     * Indexed by slot number, so slotNum must be 0 or 1; any other value throws
     * ArrayIndexOutOfBoundsException in getInstance.
     */
    private static final SimUserInfo[] sInstances = new SimUserInfo[2];

    private static final String KEY_TOTAL = "data_usage_total";
    private static final String KEY_WARNING = "data_usage_warning";
    private static final String KEY_LEISURE_ON = "leisure_data_usage_on";
    private static final String KEY_LEISURE_TOTAL = "leisure_data_usage_total";
    private static final String KEY_LEISURE_FROM = "leisure_data_usage_from";
    private static final String KEY_LEISURE_TO = "leisure_data_usage_to";
    private static final String KEY_OPERATOR = "operator";
    private static final String KEY_CORRECTED_USAGE = "corrected_normal_data_usage";
    private static final String KEY_CORRECTED_TIME = "data_usage_corrected_time";
    private static final String KEY_PURCHASE_HISTORY = "traffic_purchase_history";

    /**
     * Milliseconds in one hour, used for the leisure-hour defaults.
     */
    private static final long HOUR = 3600000L;

    private final Context mContext;
    private final int mSlotNum;
    private final String mImsi;
    private final SharedPreferences mPreferences;

    /** The instance for the card now in the slot; a new one when the card has changed. */
    public static synchronized SimUserInfo getInstance(Context context, int slotNum) {
        // The IMSI is read on every call, even when an instance is cached, so each call costs
        // system-service queries.
        String imsi = SimCardHelper.getInstance(context).getSimImsi(slotNum);
        SimUserInfo info = sInstances[slotNum];
        // TextUtils.equals treats two nulls as equal, so an empty or unreadable slot keeps reusing
        // its instance. A different card replaces the cached object, and the old one stays valid
        // only for whoever still holds it.
        if (info == null || !TextUtils.equals(info.mImsi, imsi) || info.mContext != context.getApplicationContext()) {
            info = new SimUserInfo(context.getApplicationContext(), slotNum, imsi);
            sInstances[slotNum] = info;
        }
        return info;
    }

    private SimUserInfo(Context context, int slotNum, String imsi) {
        mContext = context;
        mSlotNum = slotNum;
        mImsi = imsi;
        // Example: slot 1 with a null or empty IMSI uses "sim_user_info_slot1", while a readable
        // IMSI uses "sim_user_info_" followed by the IMSI. Values saved while the IMSI was
        // unreadable stay in the slot file and are not seen once the IMSI can be read.
        mPreferences = context.getSharedPreferences(
                "sim_user_info_" + (TextUtils.isEmpty(imsi) ? "slot" + slotNum : imsi), Context.MODE_PRIVATE);
    }

    public int getSlotNum() {
        return mSlotNum;
    }

    public String getImsi() {
        return mImsi;
    }

    public boolean hasImsi() {
        return !TextUtils.isEmpty(mImsi);
    }

    public String getSimName() {
        SubscriptionInfo info = getSubscription();
        // Empty string, never null, when the slot has no subscription or the name is missing.
        return info == null || info.getDisplayName() == null ? "" : info.getDisplayName().toString();
    }

    /** Roaming abroad: the network of the card's subscription reports roaming. */
    public boolean isOversea() {
        SubscriptionInfo info = getSubscription();
        // false when the slot has no active subscription.
        return info != null && mContext.getSystemService(SubscriptionManager.class)
                .isNetworkRoaming(info.getSubscriptionId());
    }

    public boolean isSmsAvaliable() {
        // A device-wide answer, the same for both slots.
        return mContext.getSystemService(TelephonyManager.class).isSmsCapable();
    }

    public boolean isTotalDataUsageSetted() {
        // The default 0, or any negative value, reads as not set.
        return getDataUsageTotal() > 0;
    }

    public long getDataUsageTotal() {
        return mPreferences.getLong(KEY_TOTAL, 0L);
    }

    public void setDataUsageTotal(long bytes) {
        mPreferences.edit().putLong(KEY_TOTAL, bytes).commit();
    }

    /** The share of the total at which the usage counts as near its end (0..1). */
    public float getDataUsageWarning() {
        // The default 0.9 means that with a 1000 MB total, the warning level is reached at 900 MB.
        return mPreferences.getFloat(KEY_WARNING, 0.9f);
    }

    public void setDataUsageWarning(float level) {
        mPreferences.edit().putFloat(KEY_WARNING, level).commit();
    }

    public boolean isLeisureDataUsageEffective() {
        return mPreferences.getBoolean(KEY_LEISURE_ON, false);
    }

    public void setLeisureDataUsageOn(boolean on) {
        mPreferences.edit().putBoolean(KEY_LEISURE_ON, on).commit();
    }

    public long getLeisureDataUsageTotal() {
        return mPreferences.getLong(KEY_LEISURE_TOTAL, 0L);
    }

    public void setLeisureDataUsageTotal(long bytes) {
        mPreferences.edit().putLong(KEY_LEISURE_TOTAL, bytes).commit();
    }

    /** Leisure hours begin at this time of day (milliseconds after midnight), 23:00 if not set. */
    public long getLeisureDataUsageFromTime() {
        // Default 23 * 3600000 = 82800000 ms after midnight.
        return mPreferences.getLong(KEY_LEISURE_FROM, 23 * HOUR);
    }

    /** Leisure hours end at this time of day, 07:00 if not set; before the start means the next day. */
    public long getLeisureDataUsageToTime() {
        // The default of 25200000 ms is below the default start of 82800000, so the default window
        // runs across midnight.
        return mPreferences.getLong(KEY_LEISURE_TO, 7 * HOUR);
    }

    public void setLeisureDataUsageTime(long from, long to) {
        // Both ends go into one commit, so a reader never sees a new start paired with an old end.
        mPreferences.edit().putLong(KEY_LEISURE_FROM, from).putLong(KEY_LEISURE_TO, to).commit();
    }

    public boolean isOperatorSetted() {
        return getOperator() != OPERATOR_NOT_SET;
    }

    public int getOperator() {
        return mPreferences.getInt(KEY_OPERATOR, OPERATOR_NOT_SET);
    }

    public void setOperator(int operator) {
        mPreferences.edit().putInt(KEY_OPERATOR, operator).commit();
    }

    /** When the used amount was last corrected; 0 if never. */
    public long getDataUsageCorrectedTime() {
        return mPreferences.getLong(KEY_CORRECTED_TIME, 0L);
    }

    public long getCorrectedNormalDataUsage() {
        return mPreferences.getLong(KEY_CORRECTED_USAGE, 0L);
    }

    public void saveCorrectedNormalDataUsage(long bytes, long time) {
        // Amount and time are committed together. TrafficManageService adds the traffic since this
        // time to this amount, so the two must describe the same moment.
        mPreferences.edit().putLong(KEY_CORRECTED_USAGE, bytes).putLong(KEY_CORRECTED_TIME, time).commit();
    }

    public String getTrafficPurchaseHistoryJsonStr() {
        // null until a history has been saved.
        return mPreferences.getString(KEY_PURCHASE_HISTORY, null);
    }

    public void saveTrafficPurchaseHistoryJsonStr(String json) {
        mPreferences.edit().putString(KEY_PURCHASE_HISTORY, json).commit();
    }

    private SubscriptionInfo getSubscription() {
        // Looked up on each call, so after a card swap it can describe a different card than mImsi
        // until getInstance is called again.
        return mContext.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(mSlotNum);
    }
}
