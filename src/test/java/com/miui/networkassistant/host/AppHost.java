package com.miui.networkassistant.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.miui.networkassistant.service.tm.TrafficManageService;
import com.miui.standin.FlowQueryRoute;
import com.miui.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host part shared by the tests and the start command: it starts the stand-in server and
 * registers the stand-ins of stubs/ the way Android would hand them to the app.
 */
public class AppHost {

    public final StandInServer server;
    public final FlowQueryRoute flowQuery = new FlowQueryRoute();
    public TrafficManageService.TrafficManageBinder trafficManageBinder;

    private AppHost() throws Exception {
        server = new StandInServer();
        server.route(FlowQueryRoute.PATH, flowQuery);
    }

    public static AppHost start() throws Exception {
        AppHost host = new AppHost();
        host.server.start();
        host.trafficManageBinder = (TrafficManageService.TrafficManageBinder) host.bindService(TrafficManageService.class);
        return host;
    }

    /**
     * Creates the app's service as Android does on its first bind, and hands its binder to every
     * bindService of it, which Robolectric does not do by itself.
     */
    public IBinder bindService(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        IBinder binder = Robolectric.buildService(serviceClass, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                binder);
        return binder;
    }

    public void stop() {
        server.stop();
    }
}
