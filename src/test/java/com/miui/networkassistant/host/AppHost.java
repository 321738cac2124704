package com.miui.networkassistant.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.miui.networkassistant.service.FirewallService;
import com.miui.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host part shared by the tests and the start command: it starts the stand-in server and
 * registers the stand-ins of stubs/ the way Android would hand them to the app.
 */
public class AppHost {

    public final StandInServer server;

    private AppHost() throws Exception {
        server = new StandInServer();
    }

    public static AppHost start() throws Exception {
        AppHost host = new AppHost();
        host.server.start();
        bindFirewallService();
        return host;
    }

    /** Creates FirewallService, as Android does on the first bind, and hands its binder to binders. */
    public static FirewallService.FirewallBinder bindFirewallService() {
        Application app = RuntimeEnvironment.getApplication();
        FirewallService service = Robolectric.buildService(FirewallService.class).create().get();
        FirewallService.FirewallBinder binder = (FirewallService.FirewallBinder) service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FirewallService.class), binder);
        return binder;
    }

    public void stop() {
        server.stop();
    }
}
