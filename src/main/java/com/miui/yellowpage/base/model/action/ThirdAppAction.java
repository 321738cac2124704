/*
 * Describes how to open another app: an intent action, an optional target package and class, data
 * URI, extras and a package to download. fromJson reads these from a JSON object, and toIntent
 * assembles them into an Intent. YellowPageModuleEntry checks the download package to decide
 * whether to build a download entry.
 */
package com.miui.yellowpage.base.model.action;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.yellowpage.base.model.Module;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdAppAction extends Module.Action {
    private String mAction;
    private String mPackage;
    private String mClass;
    private String mData;
    private String mExtra;

    private String mDownloadPackage;

    public ThirdAppAction(String action, String packageName, String packageClass, String data,
            String extra, String downloadPackage) {
        super(Name.THIRD_APP, Type.THIRD_APP);
        mAction = action;
        mPackage = packageName;
        mClass = packageClass;
        mData = data;
        mExtra = extra;
        mDownloadPackage = downloadPackage;
    }

    public String getDownloadPackage() {
        return mDownloadPackage;
    }

    public String getData() {
        return mData;
    }

    /**
     * Only "action" is required; if it is missing the stack trace is printed and null is returned.
     * The other fields default to empty strings through optString.
     */
    public static ThirdAppAction fromJson(JSONObject apiJson) {
        ThirdAppAction action = null;
        try {
            String intentAction = apiJson.getString("action");
            String packageName = apiJson.optString("packageName");
            String packageClass = apiJson.optString("packageClass");
            String data = apiJson.optString("data");
            String extra = apiJson.optString("extra");
            String downPackage = apiJson.optString("downloadPackage");
            action = new ThirdAppAction(intentAction, packageName, packageClass, data, extra, downPackage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return action;
    }

    @Override
    public Intent toIntent() {
        Intent intent = newIntent();
        intent.setAction(mAction);
        // Package and class give an explicit component; a package alone restricts resolution to
        // that app; with neither the intent stays implicit on its action.
        if (!TextUtils.isEmpty(mPackage) && !TextUtils.isEmpty(mClass)) {
            intent.setComponent(new ComponentName(mPackage, mClass));
        } else if (!TextUtils.isEmpty(mPackage)) {
            intent.setPackage(mPackage);
        }
        if (!TextUtils.isEmpty(mData)) {
            // The data string is parsed as a URI without further checks.
            intent.setData(Uri.parse(mData));
        }
        if (!TextUtils.isEmpty(mExtra)) {
            // extras are encoded as "key:value" pairs separated by ';'
            String[] pairs = mExtra.split(";");
            for (String pair : pairs) {
                // The key ends at the first ':', so "a:b:c" stores "b:c"; a pair without ':' is
                // skipped.
                String[] kv = pair.split(":", 2);
                if (kv.length == 2) {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }
        if (!TextUtils.isEmpty(mDownloadPackage)) {
            // The download package is also passed as an extra so the receiving screen can read it.
            intent.putExtra("downloadPackage", mDownloadPackage);
        }
        return intent;
    }
}
