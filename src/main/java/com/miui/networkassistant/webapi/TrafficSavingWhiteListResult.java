/*
 * Parses the whitelist answer into a return code and two string lists, and writes them back out as
 * JSON for caching. The constructor runs parseJson. When the constructor's parse fails, every
 * field stays null, so isSuccess is false and both getters return null. A missing array also gives
 * a null list, and toJson then leaves that key out.
 */
package com.miui.networkassistant.webapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The server's saving whitelist: the apps (whitepkgs) and hosts (whitehosts) to direct. */
public class TrafficSavingWhiteListResult implements IJSONable {

    private String mCode;
    private ArrayList<String> mAppWhiteList;
    private ArrayList<String> mHostWhiteList;

    /** Parses the given JSON; null or broken JSON gives a result that is no success. */
    public TrafficSavingWhiteListResult(String json) {
        parseJson(json);
    }

    public boolean isSuccess() {
        return Constants.RETURN_CODE_OK.equals(mCode);
    }

    public ArrayList<String> getAppWhiteList() {
        return mAppWhiteList;
    }

    public ArrayList<String> getHostWhiteList() {
        return mHostWhiteList;
    }

    @Override
    public boolean parseJson(String json) {
        // A null answer, which the web helper passes when its request fails, returns false and
        // leaves the fields as they were.
        if (json == null) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(json);
            // A missing code stays null rather than becoming an empty string, so isSuccess is
            // false and toJson's put of null writes no code key.
            mCode = object.optString(Constants.JSON_KEY_RET_CODE, null);
            mAppWhiteList = toList(object.optJSONArray(Constants.JSON_KEY_RET_WHITEPKGS));
            mHostWhiteList = toList(object.optJSONArray(Constants.JSON_KEY_RET_WHITEHOSTS));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The same lists always give the same text, which the cached copy is compared by. */
    @Override
    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put(Constants.JSON_KEY_RET_CODE, mCode);
            if (mAppWhiteList != null) {
                object.put(Constants.JSON_KEY_RET_WHITEPKGS, new JSONArray(mAppWhiteList));
            }
            if (mHostWhiteList != null) {
                object.put(Constants.JSON_KEY_RET_WHITEHOSTS, new JSONArray(mHostWhiteList));
            }
            return object.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static ArrayList<String> toList(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            // optString gives non-string entries as their text; for example the number 5 becomes
            // "5".
            list.add(array.optString(i));
        }
        return list;
    }
}
