/*
 * Wraps a parsed YellowPage as a search result, using its name as the title, its address as the
 * subtitle and its thumbnail name as the icon, and keeping the page itself as data. fromJson reads
 * an optional distance from the raw JSON. It takes the rating, average price and service icons
 * from the page's extra data.
 */
package com.miui.yellowpage.base.model;

import java.util.List;

import miui.provider.yellowpage.model.YellowPage;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultYellowPageDataEntry extends SearchResultDataEntry {
	private static final String TAG = "SearchResultYellowPageDataEntry";
	private String mDistance;
	private long mYid;
	private List<String> mServiceIcons;
	private float mRating;
	private float mAveragePrice;
	
	public String getDistance() {
		return mDistance;
	}

	public long getYid() {
		return mYid;
	}

	public float getRating() {
		return mRating;
	}
	
	public float getAveragePrice() {
		return mAveragePrice;
	}

	public List<String> getServiceIcons() {
		return mServiceIcons;
	}

	public SearchResultYellowPageDataEntry(String title, String subTitle,
			String icon, Object data, String distance, long yid, float rating, float averagePrice, List<String> serviceIcons) {
		super(title, subTitle, icon,Type.YELLOW_PAGE, data);
		mDistance = distance;
		mYid = yid;
		mServiceIcons = serviceIcons; 
		mAveragePrice = averagePrice;
		mRating = rating;
	}

	/**
	 * Returns null only when the page itself does not parse. A missing distance becomes an empty
	 * string, while a failed re-parse leaves it null. Without extra data, rating and price stay 0
	 * and icons stay null.
	 */
	public static SearchResultYellowPageDataEntry fromJson(String jsonString) {

		YellowPage yp = YellowPage.fromJson(jsonString);
		if (yp == null) {
			return null;
		}
		
		String distance = null;
		try {
			JSONObject obj = new JSONObject(jsonString);
			distance = obj.optString("distance");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		List<String> icons = null;
		float rating = 0;
		float averagePrice = 0;
		YellowPageExtraData ext = YellowPageExtraData.fromJson(yp.getExtraData());
		if (ext != null) {
			icons = ext.getServiceIcons();
			rating = ext.getRating();
			averagePrice = ext.getAveragePrice();
		}
		
		return new SearchResultYellowPageDataEntry(
				yp.getName(), yp.getAddress(), yp.getThumbnailName(), yp,
				distance, yp.getId(), rating, averagePrice, icons);
	}
}
