/*
 * Asks the navigation version URL for a plain-text number and returns it as a long, or -1 when the
 * request status is nonzero or the reply does not parse.
 */
package com.miui.yellowpage.base.utils;

import android.content.Context;

import miui.provider.yellowpage.request.JSONRequest;

public class Common {
	public static long getNavigationVersion(Context context) {

		JSONRequest jsonRequest = new JSONRequest(context, Host.getNavigationVersionUrl());
		jsonRequest.setDecryptDownloadData(false);

		if (jsonRequest.getStatus() == 0) {
			String result = jsonRequest.requestData();
			try {
				return Long.parseLong(result);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}
