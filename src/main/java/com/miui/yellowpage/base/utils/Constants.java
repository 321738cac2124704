/*
 * Shared constants for the app: intent action names and extra keys, shared-preference keys
 * including the last known location, and a location-mode setting name with one of its values.
 */
package com.miui.yellowpage.base.utils;

public class Constants {

    /**
     * Intent action strings and extra keys. The two DEVICE_LOGIN_STATE ints are the values carried
     * under EXTRA_DEVICE_LONGIN_STATE, with 1 for login and 0 for logout.
     */
    public static class Intent {
        public static final String ACTION_YELLOWPAGE_LOGIN = "com.miui.yellowpage.action.YELLOWPAGE_LOGIN";
        public static final String ACTION_VIEW_MIXIN = "com.miui.yellowpage.action.VIEW_MIXIN";
        public static final String ACTION_VIEW_ACCOUNT = "com.miui.yellowpage.action.VIEW_ACCOUNT";
        public static final String ACTION_USER_NOTICE = "com.miui.yellowpage.intent.action.USER_NOTICE";
        public static final String EXTRA_MIPUB_MIID = "miId";
        public static final String EXTRA_MIPUB_MENU = "menu";
        public static final String EXTRA_MIPUB_MENU_ORIGIN = "menu_origin";
        public static final String ACTION_UPDATE_MIPUB_RELATION = "com.miui.yellowpage.action.UPDATE_MIPUB_RELATION";
        public static final String ACTION_MULTI_DEVICE_LOGIN = "com.miui.yellowpage.action.MULTI_DEVICE_LOGIN";
        public static final String ACTION_LOGIN_DEVICE_CHANGED = "com.miui.yellowpage.action.LOGIN_DEVICE_CHANGED";
        public static final String ACTION_UPDATE_LOGIN_DEVICE = "com.miui.yellowpage.action.UPDATE_LOGIN_DEVICE";
        public static final String EXTRA_DEVICE_LONGIN_STATE = "device_login_state";
        public static final int DEVICE_LOGIN_STATE_LOGIN = 1;
        public static final int DEVICE_LOGIN_STATE_LOGOUT = 0;
    }

    /**
     * Shared-preference key names. Values already saved stay under these exact strings, so
     * renaming a key loses the stored value.
     */
    public static class Preference {
        public static final String ALLOW_NETWORKING_TEMPORARILY = "pref_allow_networking_temporarily";
        public static final String SHOW_USER_NOTICE_UPDATE_YP_ONLINE = "pref_show_user_notice_yp_detail";
        public static final String CURRENT_LOGIN_DEVICE = "pref_current_login_device";
        public static final String CURRENT_LOGIN_DEVICE_TRUE = "pref_current_login_device_true";
        public static final String MIPUB_DEVICE_ID = "pref_mipub_device_id";
        public static final String MONITOR_THIRD_PARTY_SERVICE = "pref_monitor_third_party_service";

        /**
         * Keys for the last stored location fix and the city, loc id and area code derived from
         * it.
         */
        public static class Location {
            public static final String LAST_UPDATE_TIME = "pref_last_location_update_time";
            public static final String LAST_CITY_NAME = "pref_last_city_name";
            public static final String LAST_LOC_ID = "pref_last_loc_id";
            public static final String LAST_LATITUDE = "pref_last_latitude";
            public static final String LAST_LONGITUDE = "pref_last_longitude";
            public static final String LAST_LOC_UPDATE_TIME = "pref_last_loc_update_time";
            /**
             * This key and LAST_ACCURACY have no "pref_" prefix, unlike the others, and must be
             * used exactly as written.
             */
            public static final String LAST_PROVIDER_NAME = "last_locaton_provider";
            public static final String LAST_ACCURACY = "last_location_accuracy";
            public static final String LAST_AREA_CODE = "pref_last_area_code";
        }
    }

    /**
     * Holds the location_mode setting name together with the int constant
     * LOCATION_MODE_HIGH_ACCURACY.
     */
    public class Settings {
        public static final String LOCATION_MODE = "location_mode";
        public static final int LOCATION_MODE_HIGH_ACCURACY = 3;
    }
}
