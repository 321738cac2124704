package com.miui.yellowpage.base.utils;

/**
 * The yellow page server's URLs. The system property server.root, when set, takes the place of
 * the root's scheme and host.
 */
public class Host {
    private static final String URL_ROOT = "https://api.yellowpage.example";

    private static String root() {
        return System.getProperty("server.root", URL_ROOT);
    }

    public static String getLastDeviceUrl() {
        return root() + "/mipub/device/last";
    }

    public static String uploadDeviceUrl() {
        return root() + "/mipub/device/upload";
    }

    public static String getNavigationVersionUrl() {
        return root() + "/navigation/version";
    }
}
