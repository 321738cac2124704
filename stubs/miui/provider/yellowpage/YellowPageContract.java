package miui.provider.yellowpage;

import android.net.Uri;

/**
 * Stand-in for the yellow page framework library's contract (this host lacks the library): the
 * content URIs of the yellow page app's provider, authority miui.yellowpage, which
 * {@link YellowPageProvider} stands in for.
 */
public final class YellowPageContract {
    public static final String AUTHORITY = "miui.yellowpage";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /** Stored yellow pages: columns miid and content (the page's JSON). */
    public static final class YellowPage {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "yellowpage");
    }

    /** Stored data by kind: columns mime_type and data. */
    public static final class DataStatus {
        public static final Uri CONTNET_URI = Uri.withAppendedPath(AUTHORITY_URI, "data_status");
    }
}
