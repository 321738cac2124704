package miui.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the system's analytics service, which this host lacks: it records each tracked
 * event with its params ("name {params}") and logs it, so that the events can be seen.
 */
public class XiaomiAnalytics {
    private static XiaomiAnalytics sInstance;
    private final List<String> mEvents = new ArrayList<String>();

    public static synchronized XiaomiAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new XiaomiAnalytics();
        }
        return sInstance;
    }

    public void startSession(Context context) {
        Log.d("XiaomiAnalytics", "start session of " + context.getPackageName());
    }

    public synchronized void trackEvent(String name, Map<String, String> params) {
        String event = name + " " + params;
        Log.d("XiaomiAnalytics", "event " + event);
        mEvents.add(event);
    }

    public void endSession() {
        Log.d("XiaomiAnalytics", "end session");
    }

    /** The events tracked so far, oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(mEvents);
    }
}
