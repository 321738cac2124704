package com.miui.yellowpage.base.mipub.v3.account;

import org.json.JSONException;
import org.json.JSONObject;

/** A login to a service: the account's user id and its service token, stored as JSON. */
public class LoginSession {
    private String mUserId;
    private String mServiceToken;

    public LoginSession() {
    }

    public LoginSession(String userId, String serviceToken) {
        mUserId = userId;
        mServiceToken = serviceToken;
    }

    public String toJSONString() {
        try {
            return new JSONObject().put("userId", mUserId).put("serviceToken", mServiceToken).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Malformed JSON leaves the session empty. */
    public void fromJSONString(String json) {
        try {
            JSONObject object = new JSONObject(json);
            mUserId = object.optString("userId", null);
            mServiceToken = object.optString("serviceToken", null);
        } catch (JSONException e) {
            mUserId = null;
            mServiceToken = null;
        }
    }
}
