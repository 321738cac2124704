/*
 * Builds a service search result from one JSON string that holds both the display fields and the
 * module definition. The same string is handed to Module.create, and the resulting Module, which
 * may be null, becomes the entry's data. A missing title, subTitle, icon or serviceId, or any
 * other exception, makes fromJson return null.
 */
package com.miui.yellowpage.base.model;

import android.content.Context;

import org.json.JSONObject;

public class SearchResultServiceDataEntry extends SearchResultDataEntry {
	private static final String TAG = "SearchResultServiceDataEntry";
	private String mServiceId;
	public SearchResultServiceDataEntry(String serviceId, String title,
			String desc, String icon, Object data) {
		super( title, desc, icon, Type.SERVICE, data);
		mServiceId = serviceId;
	}

	public String getServiceId() {
		return mServiceId;
	}

	public String getDescription() {
		return super.getSubTitle();
	}

	public static SearchResultServiceDataEntry fromJson(Context context, String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			String title = json.getString("title");
			String subTitle = json.getString("subTitle");
			String icon = json.getString("icon");
			String serviceId = json.getString("serviceId");
			Module module = Module.create(context, jsonString);
			return new SearchResultServiceDataEntry(serviceId, title, subTitle, icon, module);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
