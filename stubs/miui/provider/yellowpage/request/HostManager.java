package miui.provider.yellowpage.request;

/**
 * Stand-in for the yellow page framework library's server URLs. The system property server.root,
 * when set, takes the place of the root's scheme and host.
 */
public class HostManager {
    private static final String URL_ROOT = "https://api.yellowpage.example";

    public static String getYellowPageByMiIdUrl() {
        return System.getProperty("server.root", URL_ROOT) + "/yellowpage/miid";
    }
}
