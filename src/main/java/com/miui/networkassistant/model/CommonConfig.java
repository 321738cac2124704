/*
 * Keeps app-wide flags and timestamps in the private file "common_config" through ConfigFile, with
 * one process-wide instance made on the first getInstance. Each getter gives a default until its
 * setter has written the key. Setters store values as text with String.valueOf, which ConfigFile's
 * typed get parses back.
 */
package com.miui.networkassistant.model;

import android.content.Context;

import com.miui.networkassistant.config.ConfigFile;

public class CommonConfig extends ConfigFile {

    private static CommonConfig sInstance;

    private static final String FILE_NAME = "common_config";

    /**
     * A prefix: the asset file name is appended, so each asset file gets its own key, such as
     * "asset_file_version_" followed by the file name.
     */
    private static final String KEY_ASSET_FILE_VERSION = "asset_file_version_";
    private static final String KEY_FIRST_ENTER_PURCHASE_DECLARE = "first_enter_traffic_purchase_declare";
    private static final String KEY_TRAFFIC_SAVING_STARTED = "traffic_saving_started";
    private static final String KEY_TRAFFIC_SAVING_SHOW_NOTIFY = "traffic_saving_show_notify";
    private static final String KEY_CACHED_WHITELIST = "traffic_saving_cached_whitelist";
    private static final String KEY_CACHED_WHITELIST_UPDATE_TIME = "traffic_saving_cached_whitelist_update_time";
    private static final String KEY_NEXT_DAILY_TRACK_TIME = "traffic_saving_next_daily_track_time";

    /**
     * Later calls return the first instance whatever context they pass. ConfigFile uses only the
     * application context to open the file, so the first caller's activity is not kept.
     */
    public synchronized static CommonConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CommonConfig(context);
        }
        return sInstance;
    }

    private CommonConfig(Context context) {
        super(context);
    }

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    public int getAssetFileVersion(String fileName) {
        // 0 when no version has been recorded for that file.
        return get(KEY_ASSET_FILE_VERSION + fileName, 0);
    }

    public void setAssetFileVersion(String fileName, int version) {
        set(KEY_ASSET_FILE_VERSION + fileName, String.valueOf(version));
    }

    public boolean getFirstEnterTrafficPurchaseDeclare() {
        // Reads true until false has been written, so every entry counts as the first until the
        // setter runs.
        return get(KEY_FIRST_ENTER_PURCHASE_DECLARE, true);
    }

    public void setFirstEnterTrafficPurchaseDeclare(boolean firstEnter) {
        set(KEY_FIRST_ENTER_PURCHASE_DECLARE, String.valueOf(firstEnter));
    }

    public boolean isTrafficSavingStarted() {
        return get(KEY_TRAFFIC_SAVING_STARTED, false);
    }

    public void setTrafficSavingStarted(boolean started) {
        set(KEY_TRAFFIC_SAVING_STARTED, String.valueOf(started));
    }

    public boolean isTrafficSavingShowNotify() {
        return get(KEY_TRAFFIC_SAVING_SHOW_NOTIFY, true);
    }

    public void setTrafficSavingShowNotify(boolean showNotify) {
        set(KEY_TRAFFIC_SAVING_SHOW_NOTIFY, String.valueOf(showNotify));
    }

    public String getTrafficSavingCachedWhitelist() {
        // null while nothing is cached. Passing null to the setter removes the key, as
        // SharedPreferences.Editor does for a null string.
        return get(KEY_CACHED_WHITELIST, (String) null);
    }

    public void setTrafficSavingCachedWhitelist(String whitelistJson) {
        set(KEY_CACHED_WHITELIST, whitelistJson);
    }

    public long getTrafficSavingCachedWhitelistUpdateTime() {
        // 0 when no update time has been saved.
        return get(KEY_CACHED_WHITELIST_UPDATE_TIME, 0L);
    }

    public void setTrafficSavingCachedWhitelistUpdateTime(long time) {
        set(KEY_CACHED_WHITELIST_UPDATE_TIME, String.valueOf(time));
    }

    public long getTrafficSavingNextDailyTrackTime() {
        // 0 when unset, so the first comparison against the current time always finds the daily
        // track due.
        return get(KEY_NEXT_DAILY_TRACK_TIME, 0L);
    }

    public void setTrafficSavingNextDailyTrackTime(long time) {
        set(KEY_NEXT_DAILY_TRACK_TIME, String.valueOf(time));
    }
}
