package com.miui.networkassistant.host;

import com.miui.standin.OrderHistoryRoute;
import com.miui.standin.PurchaseSupportRoute;
import com.miui.standin.StandInServer;

/**
 * The host part shared by the tests and the start command: it starts the stand-in server and
 * registers the stand-ins of stubs/ the way Android would hand them to the app.
 */
public class AppHost {

    public final StandInServer server;
    public final PurchaseSupportRoute purchaseSupport = new PurchaseSupportRoute();
    public final OrderHistoryRoute orderHistory = new OrderHistoryRoute();

    private AppHost() throws Exception {
        server = new StandInServer();
        server.route(PurchaseSupportRoute.PATH, purchaseSupport);
        server.route(OrderHistoryRoute.PATH, orderHistory);
    }

    public static AppHost start() throws Exception {
        AppHost host = new AppHost();
        host.server.start();
        return host;
    }

    public void stop() {
        server.stop();
    }
}
