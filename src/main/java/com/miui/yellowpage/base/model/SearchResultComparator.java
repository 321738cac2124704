/*
 * Orders search results by type, services before yellow pages, and within a type by creation
 * order; for example, a service entry with sort id 7 sorts ahead of a yellow page entry with sort
 * id 2.
 */
package com.miui.yellowpage.base.model;

import android.util.Log;

import java.util.Comparator;

public class SearchResultComparator implements Comparator<SearchResultDataEntry> {

	private static final String TAG = "SearchResultComparator";

	@Override
	public int compare(SearchResultDataEntry lhs, SearchResultDataEntry rhs) {
		if (lhs.getType() != rhs.getType()) {
			Log.d(TAG, "lhs.getType():" + lhs.getType() + ", rhs.getType():" + rhs.getType());
			return lhs.getType().ordinal() - rhs.getType().ordinal();
		} else {
			return (int)(lhs.getSortId() - rhs.getSortId());
		}
	}

}
