/*
 * Fetches the extended details for one yellow-page entry and turns them into a list of display
 * entries. The public overloads build an HTTP request carrying the entry id and SIM operator
 * parameters, then ask the server or only the local copy depending on `validNetwork`. An empty
 * server reply falls back to the local copy. `parseExtendedData` then reads the JSON sections
 * (modules, reviews, coupons, photos) into one list, in that order.
 */
package com.miui.yellowpage.base.utils;

import android.content.Context;
import android.text.TextUtils;

import com.miui.yellowpage.base.exception.NetworkErrorException;
import com.miui.yellowpage.base.exception.ServerErrorException;
import com.miui.yellowpage.base.model.Coupon;
import com.miui.yellowpage.base.model.Gallery;
import com.miui.yellowpage.base.model.Review;
import com.miui.yellowpage.base.model.YellowPageDataEntry;
import com.miui.yellowpage.base.model.YellowPageModuleEntry;
import com.miui.yellowpage.base.request.HttpRequest;

import java.net.UnknownServiceException;
import java.util.ArrayList;

import miui.provider.yellowpage.utils.Sim;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedData {
    public static final String TAG = "ExtendedData";

    /**
     * Delegates with `onlyGetModule` set to false, so reviews, coupons and photos are parsed along
     * with the modules.
     */
    public static ArrayList<YellowPageDataEntry> getYellowExtendedData(
            Context context, long yellowPageId, String number, boolean validNetwork) {
        return getYellowExtendedData(context, yellowPageId, number, validNetwork, false);
    }

    public static ArrayList<YellowPageDataEntry> getYellowExtendedData(
            Context context, long yellowPageId, String number, boolean validNetwork,
            boolean onlyGetModule) {

        HttpRequest request = new HttpRequest(context, Host.getYellowPageExtendedDataUrl(), 0);
        request.addParam("sid", String.valueOf(yellowPageId));

        // With two SIMs both slots are sent, as `msimop` 0 and `ssimop` 1. Otherwise only `msimop`
        // is sent, holding the index of the single ready SIM.
        if (Sim.getSimCount(context) == 2) {
            request.addParam("msimop", String.valueOf(0));
            request.addParam("ssimop", String.valueOf(1));
        } else {
            request.addParam("msimop",
                    String.valueOf(Sim.getReadySimIndexOnOneInserted(context)));
        }

        String responseData = null;
        // Each of these exceptions is printed and then swallowed, so `responseData` stays null and
        // the check below still runs.
        try {
            if (validNetwork) {
                responseData = request.requestServer();
            } else {
                responseData = request.requestLocal();
            }
        } catch (UnknownServiceException e) {
            e.printStackTrace();
        } catch (NetworkErrorException e) {
            e.printStackTrace();
        } catch (ServerErrorException e) {
            e.printStackTrace();
        }

        // When `validNetwork` is false, the local copy was already requested above, so no second
        // local attempt is made.
        if (validNetwork && TextUtils.isEmpty(responseData)) {
            // load data from local if server does not return data
            responseData = request.requestLocal();
        }

        return parseExtendedData(context, yellowPageId, number, responseData, onlyGetModule);
    }

    private static ArrayList<YellowPageDataEntry> parseExtendedData(Context context,
            long yellowPageId, String number, String response, boolean onlyGetModule) {
        ArrayList<YellowPageDataEntry> entries = new ArrayList<YellowPageDataEntry>();

        // The do/while(false) lets `break` skip all parsing, returning an empty list when the
        // context is null or the response is empty.
        do {
            if (context == null || TextUtils.isEmpty(response)) {
                break;
            }

            // A `JSONException` stops all later sections, but entries already added are kept. For
            // example, if the modules parse and the reviews are malformed, only the module entries
            // are returned.
            try {
                JSONObject obj = new JSONObject(response);
                // Modules are read whenever present, even when `onlyGetModule` is true; the other
                // three sections are skipped in that case.
                if (obj.has("modules")) {
                    String module = obj.getString("modules");
                    ArrayList<YellowPageModuleEntry> moduleEntries = YellowPageModuleEntry
                            .buildEntries(context, yellowPageId, number, module);
                    if (moduleEntries != null) {
                        entries.addAll(moduleEntries);
                    }
                }

                if (obj.has("reviews") && !onlyGetModule) {
                    JSONObject reviews = obj.getJSONObject("reviews");

                    ArrayList<YellowPageDataEntry> reviewEntries = Review.buildEntries(context,
                            reviews);
                    if (reviewEntries != null) {
                        entries.addAll(reviewEntries);
                    }
                }

                if (obj.has("coupons") && !onlyGetModule) {
                    JSONObject coupons = obj.getJSONObject("coupons");

                    ArrayList<YellowPageDataEntry> couponEntries = Coupon.buildEntries(context,
                            coupons);
                    if (couponEntries != null) {
                        entries.addAll(couponEntries);
                    }
                }

                if (obj.has("photos") && !onlyGetModule) {
                    JSONObject photos = obj.getJSONObject("photos");

                    // The whole photos object becomes a single `Gallery` entry rather than one
                    // entry per photo.
                    Gallery gallery = Gallery.fromJson(context, photos);
                    if (gallery != null) {
                        entries.add(gallery);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);

        return entries;
    }
}
