package miui.provider.yellowpage.utils;

import android.content.ContentValues;
import android.content.Context;

import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.model.YellowPage;

/** Stand-in for the yellow page framework library's store helper: writes pages to the provider. */
public class YellowPageHandler {
    public static void insertYellowPage(Context context, YellowPage yellowPage) {
        ContentValues values = new ContentValues();
        values.put("miid", yellowPage.getMiId());
        values.put("content", yellowPage.toJson());
        context.getContentResolver().insert(YellowPageContract.YellowPage.CONTENT_URI, values);
    }
}
