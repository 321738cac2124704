package miui.provider.yellowpage.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the yellow page framework library's page model: a page's JSON, keyed by its miid.
 */
public class YellowPage {
    private final String mMiId;
    private final String mJson;

    private YellowPage(String miId, String json) {
        mMiId = miId;
        mJson = json;
    }

    /** Returns null when the JSON is malformed. */
    public static YellowPage fromJson(String json) {
        try {
            return new YellowPage(new JSONObject(json).optString("miid"), json);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getMiId() {
        return mMiId;
    }

    public String toJson() {
        return mJson;
    }
}
