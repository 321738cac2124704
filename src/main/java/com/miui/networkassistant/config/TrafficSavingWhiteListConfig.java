/*
 * Keeps one boolean per package name in fire_wall_config.db through ConfigFile, as a lazily
 * created singleton.
 */
package com.miui.networkassistant.config;

import android.content.Context;

public class TrafficSavingWhiteListConfig extends ConfigFile {

    private static TrafficSavingWhiteListConfig sInstance;

    private static final String FILE_NAME = "fire_wall_config.db";

    /**
     * Synchronized so that concurrent first calls create only one instance; only the first
     * caller's context is ever used.
     */
    public synchronized static TrafficSavingWhiteListConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TrafficSavingWhiteListConfig(context);
        }

        return sInstance;
    }

    private TrafficSavingWhiteListConfig(Context context) {
        super(context);
    }

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    public boolean isInWhiteList(String pkgName) {
        return get(pkgName, false);
    }

    /**
     * Stored as the text "true" or "false"; isInWhiteList reads it back with get, passing false as
     * the second argument.
     */
    public void setWhiteList(String pkgName, boolean isInWhiteList) {
        set(pkgName, String.valueOf(isInWhiteList));
    }
}
