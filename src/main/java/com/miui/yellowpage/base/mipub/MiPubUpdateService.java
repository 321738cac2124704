/*
 * Runs device-login bookkeeping for account and device events. IntentService handles each intent
 * on its worker thread and sends it down one of three paths. A yellowpage login broadcasts "login"
 * straight away. An account change for the account type checked below either clears this device's
 * record or triggers a resync. Multi-device and update requests trigger a resync. A resync runs on
 * ThreadPool: it reads the login device from the server and uploads this device if none is
 * recorded. It then broadcasts login or logout when the recorded device has changed, and marks the
 * record synced.
 */
package com.miui.yellowpage.base.mipub;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.miui.yellowpage.base.utils.Constants;

import miui.provider.yellowpage.utils.ThreadPool;

public class MiPubUpdateService extends IntentService {
	private static final String TAG = "MiPubUpdateService";

	public MiPubUpdateService() {
		super("MiPubUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onHandleIntent action " + action);
		Context context = getApplicationContext();
		MiPubDeviceManager deviceManager = MiPubDeviceManager.getInstance(context);
		Log.d(TAG, "Current login device is " + deviceManager.getLastLoginDevice());
		if ("com.miui.yellowpage.action.YELLOWPAGE_LOGIN".equals(action)) {
			notifyAccountLogin(context);
		} else if ("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED".equals(action)) {
			Account account = intent.getParcelableExtra("extra_account");
			if (TextUtils.equals(account.type, "com.xiaomi")) {
				int updateType = intent.getIntExtra("extra_update_type", -1);
				// Update type 1 while this device holds the login clears the record and broadcasts
				// logout. Every other update type, or another device holding the login, leads to a
				// resync. isDeviceLogin also returns true while the record is unsynced.
				if (updateType == 1 && deviceManager.isDeviceLogin()) {
					deviceManager.setCurrentDeviceLogout();
					notifyAccountLogout(context);
				} else {
					updateLoginDevice();
				}
			}
		} else if ("com.miui.yellowpage.action.MULTI_DEVICE_LOGIN".equals(action)
				|| "com.miui.yellowpage.action.UPDATE_LOGIN_DEVICE".equals(action)) {
			updateLoginDevice();
		}

	}

	/**
	 * Set while a resync runs on the pool, so that requests arriving during that run are skipped.
	 */
	private volatile boolean mUpdatingLoginDevice;

	private void updateLoginDevice() {
		if (mUpdatingLoginDevice) {
			return;
		}

		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mUpdatingLoginDevice = true;
				Context context = getApplicationContext();
				MiPubDeviceManager deviceManager = MiPubDeviceManager.getInstance(context);
				String oldDevice = deviceManager.getLastLoginDevice();
				// Clearing the flag first means isDeviceLogin treats the record as stale until
				// this run succeeds.
				deviceManager.setDeviceLoginSyncState(false);
				if (deviceManager.updateLoginDevice()) {
					String currentDevice = deviceManager.getLastLoginDevice();
					Log.d(TAG, "After update login device, current device is " + currentDevice);
					// An empty server reply means no device holds the login, so this device claims
					// it and the new record is read back.
					if (TextUtils.isEmpty(currentDevice)) {
						Log.d(TAG, "Current device is null, login device in background");
						boolean uploadSuccess = deviceManager.uploadLoginDevice();
						if (!uploadSuccess) {
							Log.d(TAG, "upload device info failed");
							// Resetting the flag before returning is needed, or every later resync
							// would be skipped.
							mUpdatingLoginDevice = false;
							return;
						}

						// update current device
						currentDevice = deviceManager.getLastLoginDevice();
					}

					// Example: old "A" and new "B", where B is this device, broadcasts login. If
					// new is "C", another device, it broadcasts logout. If old equals new, nothing
					// is sent.
					if (deviceManager.isCurrentDevice(currentDevice) && !TextUtils.equals(oldDevice, currentDevice)) {
						notifyAccountLogin(context);
					} else if (!deviceManager.isCurrentDevice(currentDevice) && !TextUtils.equals(oldDevice, currentDevice)) {
						notifyAccountLogout(context);
					} else {
						Log.d(TAG, "Device not changed");
					}

					// The record is marked synced only after a successful server read. A failed
					// read leaves it unsynced.
					deviceManager.setDeviceLoginSyncState(true);
				}

				mUpdatingLoginDevice = false;
			}
		});
	}

	/**
	 * The LOGIN_DEVICE_CHANGED broadcast is the one MiPubDeviceManager's receiver passes on to its
	 * listeners.
	 */
	private static void notifyAccountLogin(Context context) {
		Log.d(TAG, "notifyAccountLogin");
		Intent intent = new Intent("com.miui.yellowpage.action.LOGIN_DEVICE_CHANGED");
		intent.putExtra("device_login_state", Constants.Intent.DEVICE_LOGIN_STATE_LOGIN);
		context.sendBroadcast(intent);
	}

	private static void notifyAccountLogout(Context context) {
		Log.d(TAG, "notifyAccountLogout");
		Intent intent = new Intent("com.miui.yellowpage.action.LOGIN_DEVICE_CHANGED");
		intent.putExtra("device_login_state", Constants.Intent.DEVICE_LOGIN_STATE_LOGOUT);
		context.sendBroadcast(intent);
	}
}
