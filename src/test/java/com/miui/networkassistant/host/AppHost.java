package com.miui.networkassistant.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.miui.net.MiuiNetworkSessionStats;
import com.miui.networkassistant.service.FirewallService;
import com.miui.networkassistant.service.tm.TrafficManageService;
import com.miui.networkassistant.service.ts.TrafficStatisticService;
import com.miui.standin.FlowQueryRoute;
import com.miui.standin.OrderHistoryRoute;
import com.miui.standin.PurchaseSupportRoute;
import com.miui.standin.StandInServer;
import com.miui.standin.TrafficSavingWhiteListRoute;
import com.miui.standin.YellowPageRoutes;
import com.opera.max.sdk.saving.SavingService;
import com.opera.max.sdk.traffic.TrafficService;

import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.YellowPageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

/**
 * The host part shared by the tests and the start command: it starts the stand-in server and
 * registers the stand-ins of stubs/ the way Android would hand them to the app.
 */
public class AppHost {

    public final StandInServer server;
    public final YellowPageRoutes yellowPage = new YellowPageRoutes();
    public final FlowQueryRoute flowQuery = new FlowQueryRoute();
    public final TrafficSavingWhiteListRoute savingWhiteList = new TrafficSavingWhiteListRoute();
    public final PurchaseSupportRoute purchaseSupport = new PurchaseSupportRoute();
    public final OrderHistoryRoute orderHistory = new OrderHistoryRoute();
    public SavingService savingService;
    public final TrafficService trafficService = new TrafficService();
    public TrafficManageService trafficManageService;

    private AppHost() throws Exception {
        server = new StandInServer();
        server.route(FlowQueryRoute.PATH, flowQuery);
        server.route(TrafficSavingWhiteListRoute.PATH, savingWhiteList);
        server.route(PurchaseSupportRoute.PATH, purchaseSupport);
        server.route(OrderHistoryRoute.PATH, orderHistory);
    }

    /** Starts the server and creates the app's services, which its screens bind. */
    public static AppHost start() throws Exception {
        return prepare().startServices();
    }

    /** Starts the server and registers the stand-ins; what they are given now is there when the app starts. */
    public static AppHost prepare() throws Exception {
        AppHost host = new AppHost();
        host.yellowPage.register(host.server);
        Robolectric.setupContentProvider(YellowPageProvider.class, YellowPageContract.AUTHORITY);
        host.installSavingApp();
        host.server.start();
        return host;
    }

    /** Creates the app's services, which its screens bind. */
    public AppHost startServices() {
        createBoundService(TrafficStatisticService.class);
        createBoundService(FirewallService.class);
        trafficManageService = createBoundService(TrafficManageService.class);
        // Robolectric lists the binds of the services as started services, and the manage service
        // starts itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return this;
    }

    /**
     * Installs the partner saving app (package com.trafficctr.miui) with a fresh saving service,
     * as after the app's start or restart, and its traffic service.
     */
    public void installSavingApp() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.trafficctr.miui";
        shadowOf(app.getPackageManager()).installPackage(info);
        savingService = new SavingService(app);
        registerSavingAppService(app, "com.opera.max.sdk.saving.SavingService", savingService);
        registerSavingAppService(app, "com.opera.max.sdk.traffic.TrafficService", trafficService);
    }

    /** The app binds these with the class name as action and component. */
    private static void registerSavingAppService(Application app, String className, IBinder binder) {
        Intent intent = new Intent(className).setClassName("com.trafficctr.miui", className);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** The manage service's binder as the app's screens get it, through bindService. */
    public static TrafficManageService.TrafficManageBinder bindTrafficManageService() {
        final IBinder[] binder = new IBinder[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, TrafficManageService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
        return (TrafficManageService.TrafficManageBinder) binder[0];
    }

    public void stop() {
        server.stop();
    }

    /**
     * Creates the app's service as Android does on its first bind, and registers its binder, so
     * that every bindService of the app to it connects. Traffic records reach the app through the
     * framework stand-in com.miui.net.MiuiNetworkSessionStats.addRecord.
     */
    public static <T extends Service> T createBoundService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        // Registered for the intent: the plain registration is one default binder for every bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.onBind(intent));
        return service;
    }

    /**
     * Puts a SIM card into each slot: slot i holds subscriber id imsis[i], subscription id i + 1,
     * named "Carrier i + 1".
     */
    public static void insertSims(String... imsis) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        ArrayList<SubscriptionInfo> sims = new ArrayList<SubscriptionInfo>();
        for (int slot = 0; slot < imsis.length; slot++) {
            sims.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                    .setDisplayName("Carrier " + (slot + 1)).buildSubscriptionInfo());
            TelephonyManager slotTm = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(Context.class, app), ClassParameter.from(int.class, slot + 1));
            shadowOf(slotTm).setSubscriberId(imsis[slot]);
            shadowOf(tm).setTelephonyManagerForSubscriptionId(slot + 1, slotTm);
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
    }

    /** Installs an app that requests INTERNET, and sends the broadcast that Android sends. */
    public static void installApp(String packageName, int uid, boolean system) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] { Manifest.permission.INTERNET };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
        ShadowLooper.idleMainLooper();
    }

    /** Uninstalls the app, whose traffic the counters then keep as removed apps', and sends the broadcast that Android sends. */
    public static void uninstallApp(String packageName, int uid) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removePackage(packageName);
        MiuiNetworkSessionStats.removeUid(uid);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
        ShadowLooper.idleMainLooper();
    }
}
