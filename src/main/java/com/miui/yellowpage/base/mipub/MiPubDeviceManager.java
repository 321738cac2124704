/*
 * Singleton that tracks which device the account's last login is recorded on. It keeps that device
 * id and a sync flag in preferences and compares the id with this device's id. updateLoginDevice
 * reads the recorded device from the server, and uploadLoginDevice claims the login for this
 * device. Login-state broadcasts are passed on to registered listeners, each through its own
 * Handler or the main thread's Handler. The broadcast receiver is registered only while at least
 * one listener exists.
 */
package com.miui.yellowpage.base.mipub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.miui.yellowpage.base.utils.Constants;
import com.miui.yellowpage.base.utils.Host;
import com.miui.yellowpage.base.utils.Preference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import miui.provider.yellowpage.request.JSONRequest;
import miui.provider.yellowpage.utils.Log;
import miui.provider.yellowpage.utils.Network;
import miui.provider.yellowpage.utils.XiaomiAccount;

public class MiPubDeviceManager {
    private static final String TAG = "MiPubDeviceManager";
    private Context mContext;
    private Handler mMainHandler;
    /**
     * Maps each listener to the Handler that delivers its callbacks, where null means the main
     * thread. Every access synchronizes on this map.
     */
    private HashMap<MiPubDeviceManager.OnDeviceChangedListener, Handler> mListeners = new HashMap<>();
    private static MiPubDeviceManager sInstance;
    private BroadcastReceiver mDeviceChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MiPubDeviceManager", "Receive action " + action);
            // A missing extra reads as 0, which reaches listeners only if it equals one of the two
            // state constants.
            final int loginState = intent.getIntExtra("device_login_state", 0);
            if("com.miui.yellowpage.action.LOGIN_DEVICE_CHANGED".equals(action)) {
                if(loginState == Constants.Intent.DEVICE_LOGIN_STATE_LOGIN) {
                    synchronized(MiPubDeviceManager.this.mListeners) {
                        Iterator<Map.Entry<MiPubDeviceManager.OnDeviceChangedListener, Handler>> iterator = MiPubDeviceManager.this.mListeners.entrySet().iterator();

                        while(iterator.hasNext()) {
                            // The entry is final so the posted Runnable can call the listener
                            // later, after the lock is released, on the chosen Handler's thread.
                            final Map.Entry<MiPubDeviceManager.OnDeviceChangedListener, Handler> entry = iterator.next();
                            Handler handler = entry.getValue() == null?MiPubDeviceManager.this.mMainHandler:entry.getValue();
                            handler.post(new Runnable() {
                                public void run() {
                                    Log.d("MiPubDeviceManager", "Device login");
                                    entry.getKey().onDeviceLogin();
                                }
                            });
                        }

                    }
                } else if(loginState == Constants.Intent.DEVICE_LOGIN_STATE_LOGOUT) {
                    synchronized(MiPubDeviceManager.this.mListeners) {
                        Iterator<Map.Entry<MiPubDeviceManager.OnDeviceChangedListener, Handler>> iterator = MiPubDeviceManager.this.mListeners.entrySet().iterator();

                        while(iterator.hasNext()) {
                            final Map.Entry<MiPubDeviceManager.OnDeviceChangedListener, Handler> entry = iterator.next();
                            Handler handler = entry.getValue() == null?MiPubDeviceManager.this.mMainHandler:entry.getValue();
                            handler.post(new Runnable() {
                                public void run() {
                                    Log.d("MiPubDeviceManager", "Device logout");
                                    entry.getKey().onDeviceLogout();
                                }
                            });
                        }
                    }
                }
            }

        }
    };

    /**
     * The main Handler is built from the context's main looper, so callbacks without their own
     * Handler run on the UI thread.
     */
    private MiPubDeviceManager(Context context) {
        this.mContext = context;
        this.mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Synchronized so that only one instance is ever built. The context from the first call is
     * kept, and contexts passed later are ignored.
     */
    public static synchronized MiPubDeviceManager getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new MiPubDeviceManager(context);
        }

        return sInstance;
    }

    /**
     * If the record is not yet synced or is empty, it asks for a refresh and reports true in the
     * meantime. Otherwise it compares the recorded id with this device's id. Example: synced,
     * record "A", this device "B" gives false.
     */
    public boolean isDeviceLogin() {
        boolean isCurrentDevice = false;
        String lastLoginDevice = this.getLastLoginDevice();
        if(!this.getDeviceLoginSyncState() || TextUtils.isEmpty(lastLoginDevice)) {
            this.notifyUpdateLoginDevice();
            isCurrentDevice = true;
        }

        if(!isCurrentDevice) {
            isCurrentDevice = this.isCurrentDevice(lastLoginDevice);
        }

        return isCurrentDevice;
    }

    /**
     * MiPubUpdateService handles this action by re-reading the login device from the server.
     */
    private void notifyUpdateLoginDevice() {
        Intent intent = new Intent("com.miui.yellowpage.action.UPDATE_LOGIN_DEVICE");
        this.mContext.sendBroadcast(intent);
    }

    /**
     * The service sets this to false before a server refresh and to true only after the refresh
     * succeeds.
     */
    public void setDeviceLoginSyncState(boolean isUpdated) {
        Preference.setBoolean(this.mContext, "pref_current_login_device_true", isUpdated);
    }

    public boolean getDeviceLoginSyncState() {
        return Preference.getBoolean(this.mContext, "pref_current_login_device_true", false);
    }

    public String getLastLoginDevice() {
        return Preference.getString(this.mContext, "pref_current_login_device", "");
    }

    /**
     * TextUtils.equals treats two nulls as equal and compares the strings otherwise.
     */
    public boolean isCurrentDevice(String deviceId) {
        return TextUtils.equals(MiPubUtils.getDeviceId(this.mContext), deviceId);
    }

    /**
     * Each listener may be added once, and a second add throws IllegalStateException. Adding the
     * first listener registers the receiver, so broadcasts are only received while someone is
     * listening.
     */
    public void addOnDeviceChangedListener(MiPubDeviceManager.OnDeviceChangedListener listener, Handler handler) {
        if(listener == null) {
            throw new IllegalArgumentException("The listener should not be null");
        } else {
            synchronized(this.mListeners) {
                if(this.mListeners.containsKey(listener)) {
                    throw new IllegalStateException("The listener ");
                }

                if(this.mListeners.isEmpty()) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.miui.yellowpage.action.LOGIN_DEVICE_CHANGED");
                    this.mContext.registerReceiver(this.mDeviceChangedReceiver, intentFilter);
                }

                this.mListeners.put(listener, handler);
            }

        }
    }

    /**
     * Removing a listener that was never added only logs. Removing the last one unregisters the
     * receiver, which keeps registration paired with the map being non-empty.
     */
    public void removeOnDeviceChangedListener(MiPubDeviceManager.OnDeviceChangedListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("The listener should not be null");
        } else {
            synchronized(this.mListeners) {
                if(!this.mListeners.containsKey(listener)) {
                    Log.d("MiPubDeviceManager", "The listener was not previously added");
                } else {
                    this.mListeners.remove(listener);
                    if(this.mListeners.isEmpty()) {
                        this.mContext.unregisterReceiver(this.mDeviceChangedReceiver);
                    }
                }

            }
        }
    }

    /**
     * Needs a network connection and a signed-in account. On status 0 it stores the response body
     * as the login device id, and an empty body means no device is recorded. In every other case
     * it returns false and leaves preferences untouched.
     */
    public boolean updateLoginDevice() {
        boolean success = false;
        if(Network.isNetWorkConnected(this.mContext)) {
            if(XiaomiAccount.hasLogin(this.mContext)) {
                JSONRequest request = new JSONRequest(this.mContext, Host.getLastDeviceUrl());
                request.setRequireLogin(true);
                if(request.getStatus() == 0) {
                    success = true;
                    String device = request.requestData();
                    this.setLoginDevice(device);
                    Log.d("MiPubDeviceManager", "updateLoginDevice: current device " + device);
                }
            }
        }

        return success;
    }

    public void setCurrentDeviceLogin() {
        String deviceId = MiPubUtils.getDeviceId(this.mContext);
        this.setLoginDevice(deviceId);
    }

    /**
     * Stores an empty id, which isDeviceLogin treats as unknown, so the next check asks for a
     * refresh.
     */
    public void setCurrentDeviceLogout() {
        Preference.setString(this.mContext, "pref_current_login_device", "");
    }

    /**
     * Posts this device's id to the server. On status 0 it records this device locally as the
     * login device.
     */
    public boolean uploadLoginDevice() {
        boolean success = false;
        if(Network.isNetWorkConnected(this.mContext)) {
            if(XiaomiAccount.hasLogin(this.mContext)) {
                JSONRequest request = new JSONRequest(this.mContext, Host.uploadDeviceUrl());
                request.setRequireLogin(true);
                request.setHttpMethod("POST");
                request.addParam("device", MiPubUtils.getDeviceId(this.mContext));
                if(request.getStatus() == 0) {
                    Log.d("MiPubDeviceManager", "loginDeviceBackground: success");
                    success = true;
                    this.setCurrentDeviceLogin();
                }
            }
        }

        return success;
    }

    private void setLoginDevice(String deviceId) {
        Preference.setString(this.mContext, "pref_current_login_device", deviceId);
    }

    /**
     * Callbacks arrive through Handler.post, on the Handler given at registration or on the main
     * thread.
     */
    public interface OnDeviceChangedListener {
        void onDeviceLogin();

        void onDeviceLogout();
    }
}
