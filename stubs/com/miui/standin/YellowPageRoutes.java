package com.miui.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for the yellow page server's endpoints: the login device of each account (by userId),
 * its upload, the yellow pages by miid and the navigation version, from the data it is given.
 */
public class YellowPageRoutes {
    /** The login device of each user id. */
    public final Map<String, String> loginDevices = new ConcurrentHashMap<String, String>();
    /** Each page's JSON by its miid. */
    public final Map<String, String> yellowPages = new ConcurrentHashMap<String, String>();
    public volatile String navigationVersion = "";
    /** The requests answered so far. */
    public final AtomicInteger requests = new AtomicInteger();

    public void register(StandInServer server) {
        server.route("/mipub/device/last", new StandInServer.Route() {
            @Override
            public String answer(String query, String body) {
                String device = loginDevices.get(String.valueOf(params(query, body).get("userId")));
                return device == null ? "" : device;
            }
        });
        server.route("/mipub/device/upload", new StandInServer.Route() {
            @Override
            public String answer(String query, String body) {
                Map<String, String> params = params(query, body);
                loginDevices.put(params.get("userId"), params.get("device"));
                return "";
            }
        });
        server.route("/yellowpage/miid", new StandInServer.Route() {
            @Override
            public String answer(String query, String body) throws Exception {
                String page = yellowPages.get(String.valueOf(params(query, body).get("miid")));
                if (page == null) {
                    throw new IllegalArgumentException("No yellow page");
                }
                return new JSONObject().put("yp", page).toString();
            }
        });
        server.route("/navigation/version", new StandInServer.Route() {
            @Override
            public String answer(String query, String body) {
                requests.incrementAndGet();
                return navigationVersion;
            }
        });
    }

    private Map<String, String> params(String query, String body) {
        requests.incrementAndGet();
        Map<String, String> params = new HashMap<String, String>();
        for (String form : new String[] {query, body}) {
            if (form != null && !form.isEmpty()) {
                for (String pair : form.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return params;
    }
}
