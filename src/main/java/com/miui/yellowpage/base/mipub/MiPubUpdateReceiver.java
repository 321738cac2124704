/*
 * Forwards every broadcast that has an action to MiPubUpdateService as an explicit service intent.
 * Broadcasts with a null or empty action are dropped.
 */
package com.miui.yellowpage.base.mipub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import miui.provider.yellowpage.utils.Log;

public class MiPubUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "MiPubUpdateReceiver";


    public void onReceive(Context context, Intent intent) {
        Log.d("MiPubUpdateReceiver", "received action:" + intent.getAction());
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            // Copying the intent keeps its action and extras, which the service reads.
            Intent service = new Intent(intent);
            service.setClass(context, MiPubUpdateService.class);
            context.startService(service);
        }
    }
}
