package com.miui.networkassistant.host;

import com.miui.standin.StandInServer;
import com.miui.standin.YellowPageRoutes;

import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.YellowPageProvider;

import org.robolectric.Robolectric;

/**
 * The host part shared by the tests and the start command: it starts the stand-in server and
 * registers the stand-ins of stubs/ the way Android would hand them to the app.
 */
public class AppHost {

    public final StandInServer server;
    public final YellowPageRoutes yellowPage = new YellowPageRoutes();

    private AppHost() throws Exception {
        server = new StandInServer();
    }

    public static AppHost start() throws Exception {
        AppHost host = new AppHost();
        host.yellowPage.register(host.server);
        Robolectric.setupContentProvider(YellowPageProvider.class, YellowPageContract.AUTHORITY);
        host.server.start();
        return host;
    }

    public void stop() {
        server.stop();
    }
}
