/*
 * Base class for one search result row, holding display text, an icon, its type and a
 * type-specific payload. Each entry also gets a sort id from a global counter at construction.
 * fromUri queries a provider and reads each row's JSON and numeric type. It then dispatches
 * through parse to the service or yellow-page subclass factory, dropping rows that fail to parse.
 */
package com.miui.yellowpage.base.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

public class SearchResultDataEntry {
	private static final String TAG = "SearchResultDataEntry";
	private String mTitle;
	private String mSubTitle; // desc(service), address(yellowpage);
	private String mIcon;
	private Type mType;
	/**
	 * The payload is a Module for service entries and a YellowPage for yellow-page entries.
	 */
	private Object mData;
	private long mSortId;
	public  SearchResultDataEntry(String title, String subTitle,
			String icon, Type type, Object data) {
		super();
		this.mTitle = title;
		this.mSubTitle = subTitle;
		this.mType = type;
		this.mData = data;
		this.mIcon = icon;
		mSortId = sortId();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubTitle() {
		return mSubTitle;
	}
	public String getIcon() {
		return mIcon;
	}
	public Type getType() {
		return mType;
	}

	public Object getData() {
		return mData;
	}
	
	public long getSortId() {
		return mSortId;
	}

	public enum Type {
		SERVICE, YELLOW_PAGE;
		/**
		 * Maps the provider's type column: 1 is a service, 0 a yellow page, and anything else
		 * null, which makes fromUri log and skip the row.
		 */
		public static Type fromResultType(int type) {
			if (type == 1) {
				return SERVICE;
			} else if (type == 0) {
				return YELLOW_PAGE;
			} else {
				return null;
			}
		}
	}

	/**
	 * Shared by all instances; the synchronized getter gives each new entry a distinct, increasing
	 * id, which the comparator uses to keep creation order within a type.
	 */
	private static long sCurrentId = 0;
	private static synchronized long sortId() {
		return sCurrentId++;
	}
	public static SearchResultDataEntry parse(Context context, String jsonString, Type type) {
		SearchResultDataEntry dataEntry = null;
		switch (type) {
		case SERVICE: {
			dataEntry = SearchResultServiceDataEntry.fromJson(context, jsonString);
			break;
		}
		case YELLOW_PAGE: {
			dataEntry = SearchResultYellowPageDataEntry.fromJson(jsonString);
			break;
		}
		}
		return dataEntry;
	}

	public static Pair<Integer, List<SearchResultDataEntry>> fromUri(Context context, Uri uri) {
		Log.d(TAG, "fromUri");
		Cursor cursor = context.getContentResolver().query(uri, null, null, null,
				null);
		final List<SearchResultDataEntry> ret = new LinkedList<SearchResultDataEntry>();
		// Stays 1 when the query returns no cursor, and becomes -1 when the cursor's extras carry
		// no result_state.
		int state = 1;
		if (cursor != null) {
			state = cursor.getExtras().getInt("result_state", -1);
			try {
				while (cursor.moveToNext()) {
					// Column 0 holds the entry JSON and column 1 the type code.
					Type type = Type.fromResultType(cursor.getInt(1));
					if (type != null) {
						SearchResultDataEntry dataEntry = SearchResultDataEntry.parse(context, cursor.getString(0), type);
						if (dataEntry != null) {
							ret.add(dataEntry);
						}
					} else {
						Log.e(TAG, "unknown result type value :" + cursor.getInt(1));
					}
				}
			} finally {
				cursor.close();
			}
		}
		return new Pair<Integer, List<SearchResultDataEntry>>(state, ret);
	}
}
