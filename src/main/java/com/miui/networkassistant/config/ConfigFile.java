package com.miui.networkassistant.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A key-value store kept in the app's private file named by the subclass. Values are stored as
 * text and read back with the type of the given default.
 */
public abstract class ConfigFile {

    private final SharedPreferences mPreferences;

    protected ConfigFile(Context context) {
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(getFileName(), Context.MODE_PRIVATE);
    }

    protected abstract String getFileName();

    protected String get(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    protected boolean get(String key, boolean defaultValue) {
        String value = get(key, (String) null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    protected int get(String key, int defaultValue) {
        String value = get(key, (String) null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    protected long get(String key, long defaultValue) {
        String value = get(key, (String) null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    protected void set(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }
}
