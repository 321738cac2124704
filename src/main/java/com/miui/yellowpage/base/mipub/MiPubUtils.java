/*
 * Resolves yellow pages by Mi ID and manages a cached account login session, both through the
 * yellow page content provider. Yellow page lookups read the local provider first and fall back to
 * a network request. The network result is written back into the provider, so later lookups for
 * that id stay local. The login session is cached as one provider row keyed by a fixed mime type,
 * filled from the system account on first use and deleted by invalidLoginSession so the next
 * getLoginSession fetches it again. The device id is cached in preferences after the first IMEI
 * read.
 */
package com.miui.yellowpage.base.mipub;

import android.accounts.AuthenticatorException;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.yellowpage.base.mipub.v3.account.LoginSession;
import com.miui.yellowpage.base.mipub.v3.account.MIAccountHelper;
import com.miui.yellowpage.base.mipub.v3.exception.InvalidCredentialException;
import com.miui.yellowpage.base.utils.Preference;

import java.util.HashMap;
import java.util.Set;

import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.model.YellowPage;
import miui.provider.yellowpage.request.HostManager;
import miui.provider.yellowpage.request.JSONRequest;
import miui.provider.yellowpage.utils.Device;
import miui.provider.yellowpage.utils.Log;
import miui.provider.yellowpage.utils.ThreadPool;
import miui.provider.yellowpage.utils.YellowPageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPubUtils {
	private static final String TAG = "MiPubUtils";
	/**
	 * Mime type that marks the data-status row holding the serialized login session; the query,
	 * the insert and the delete all match on it.
	 */
	private static final String MIPUB_LOGIN_SESSION_MIME_TYPE = "mipub_login_session";

	/**
	 * Returns null when neither the local provider nor the network yields a yellow page.
	 */
	public static YellowPage getYellowPage(Context context, String miId) {
		YellowPage yp = getLocalYellowPage(context, miId);
		if (yp == null) {
			yp = getCloudYellowPage(context, miId);
		}
		return yp;
	}

	private static YellowPage getLocalYellowPage(Context context, String miId) {
		YellowPage ret = null;
		// A null or empty id skips the query and yields null.
		if (TextUtils.isEmpty(miId) == false) {
			Cursor c = context.getContentResolver().query(
					YellowPageContract.YellowPage.CONTENT_URI, new String[] { "content" },
					"miid=?",
					new String[] { miId }, null);
			if (c != null) {
				try {
					// Only the first matching row is used; its content column holds the yellow
					// page JSON.
					if (c.moveToFirst()) {
						ret = YellowPage.fromJson(c.getString(0));
					}
				} finally {
					c.close();
				}
			}
		}

		return ret;
	}

	private static YellowPage getCloudYellowPage(Context context, String miId) {
		JSONRequest request = new JSONRequest(context,
				HostManager.getYellowPageByMiIdUrl());
		request.addParam("miid", miId);
		int code = request.getStatus();
		Log.d(TAG, "getYellowPage:The status code is " + code);
		// Only status 0 leads to reading the body; any other status returns null without fetching
		// data.
		if (code == 0) {
			String content = request.requestData();
			if (!TextUtils.isEmpty(content)) {
				try {
					JSONObject object = new JSONObject(content);
					YellowPage yellowPage = YellowPage.fromJson(object
							.getString("yp"));
					if (yellowPage != null) {
						// Caches the fetched page in the local provider, so the next getYellowPage
						// for this id is served without the network.
						YellowPageHandler.insertYellowPage(context, yellowPage);
					}
					return yellowPage;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Found ids are removed from the caller's set, so afterwards miIds holds only the missing
	 * ones. Those are fetched in the background and cached, but they are not in the returned map.
	 * Returns null when miIds is null or the query gives no cursor.
	 */
	public static HashMap<String, YellowPage> getLocalYellowPages(
			final Context context, final Set<String> miIds) {
		HashMap<String, YellowPage> ret = null;

		if (miIds != null) {
			Cursor c = context.getContentResolver().query(
					YellowPageContract.YellowPage.CONTENT_URI,
					new String[] { "miid", "content" },
					"miid IS NOT NULL", null, null);
			if (c != null) {
				ret = new HashMap<String, YellowPage>();
				try {
					Log.d(TAG, "Query miids count " + miIds.size());
					while (c.moveToNext()) {
						String miid = c.getString(0);
						YellowPage yp = YellowPage.fromJson(c.getString(1));
						if (miIds.contains(miid)) {
							ret.put(miid, yp);
							miIds.remove(miid);
						}
					}
					Log.d(TAG, "Query remote yellowpage by miid with cout "
							+ miIds.size());
					if (miIds.size() > 0) {
						// The task iterates the same set object the caller passed, so it fetches
						// exactly the ids left after the loop; its results reach only the
						// provider, not this map.
						ThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								for (String miid : miIds) {
									if (MiPubUtils.getCloudYellowPage(context,
											miid) == null) {
										Log.e(TAG, "No yellowpage matched miid "
												+ miid);
									}
								}
							}
						});
					}
				} finally {
					c.close();
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the cached session if a row exists; otherwise asks the system account for a session
	 * and caches it. Returns null when the account lookup throws or returns nothing.
	 */
	public static LoginSession getLoginSession(final Context context) {
		Cursor c = context.getContentResolver().query(
				YellowPageContract.DataStatus.CONTNET_URI, new String[] { "data" },
				"mime_type = ? ",
				new String[] { MIPUB_LOGIN_SESSION_MIME_TYPE }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					LoginSession session = new LoginSession();
					String data = c.getString(0);
					session.fromJSONString(data);
					return session;
				}
			} finally {
				c.close();
			}
		}
		String serviceId = "spbook";
		String serviceTokenName = "spbook";
		LoginSession session = null;

		MIAccountHelper helper = new MIAccountHelper(context);
		try {
			session = helper.getLoginSessionFromSystem(serviceId,
					serviceTokenName);
			if (session != null) {
				ContentValues cv = new ContentValues();
				cv.put("mime_type", MIPUB_LOGIN_SESSION_MIME_TYPE);
				cv.put("data", session.toJSONString());
				// Stored so later calls return it from the provider without contacting the account
				// system.
				context.getContentResolver().insert(YellowPageContract.DataStatus.CONTNET_URI, cv);
				return session;
			}
		} catch (AuthenticatorException e) {
			e.printStackTrace();
		} catch (InvalidCredentialException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The token is only null-checked; the delete removes every login-session row whichever session
	 * was passed, so getLoginSession must fetch a fresh one.
	 */
	public static void invalidLoginSession(final Context context,
			final LoginSession token) {
		if (token != null) {
			int count = context.getContentResolver()
					.delete(YellowPageContract.DataStatus.CONTNET_URI,
							"mime_type = ? ",
							new String[] { MIPUB_LOGIN_SESSION_MIME_TYPE });
			if (count == 0) {
				Log.e(TAG, "No invalid token");
			}
		}
	}
	/**
	 * An empty stored value triggers an IMEI read on each call until a non-empty id has been
	 * saved.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = Preference.getString(context, "pref_mipub_device_id", "");
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Device.getIMEI(context);
		    Preference.setString(context, "pref_mipub_device_id", deviceId);
		}
		return deviceId;
	}
}
