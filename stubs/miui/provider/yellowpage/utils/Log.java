package miui.provider.yellowpage.utils;

/** Stand-in for the yellow page framework library's log: hands on to android.util.Log. */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
