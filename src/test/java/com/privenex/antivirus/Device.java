package com.privenex.antivirus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import com.privenex.antivirus.logic.ScanManager;
import com.privenex.antivirus.logic.Server;
import com.privenex.stubs.StoreServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The Robolectric device the tests and the start run on: apps installed as the system would
 * install them, the store stand-in, and the app's singletons reset between tests.
 */
public class Device {
    public static final String STORE = "com.android.vending";
    public static final String PLAY_SERVICES = "com.google.android.gms";

    public static ShadowPackageManager pm() {
        return shadowOf(App.getContext().getPackageManager());
    }

    /** Installs an app; a null installer means it was installed with no installer. */
    public static void install(String pkg, String label, String installer, boolean launcher, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = 1000;
        info.lastUpdateTime = system ? 1000 : 5000;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm().installPackage(info);
        pm().setApplicationIcon(pkg, new ColorDrawable(0xFF3F51B5));
        App.getContext().getPackageManager().setInstallerPackageName(pkg, installer);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm().addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm().addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Removes an app and tells the manifest's receivers, as the system does. Robolectric's own
     * broadcast keeps only the actions of a manifest receiver's filter, so its data scheme would
     * not match the removed package's address.
     */
    public static void uninstall(String pkg) throws Exception {
        pm().removePackage(pkg);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null));
        for (ResolveInfo receiver : App.getContext().getPackageManager().queryBroadcastReceivers(removed, 0))
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(App.getContext(), removed);
    }

    /** The store and an updated Play services, as on a phone with the store. */
    public static void installStore() {
        install(STORE, "Store", null, true, true);
        install(PLAY_SERVICES, "Play services", null, false, true);
        pm().getInternalMutablePackageInfo(PLAY_SERVICES).lastUpdateTime = 2000;
    }

    /** Points the app at a store stand-in that lists the given packages. */
    public static StoreServer startStore(String... listed) throws Exception {
        StoreServer server = new StoreServer(listed);
        ScanManager.STORE_URL = server.url() + "/store/apps/details?id=";
        ScanManager.CONNECTIVITY_URL = server.url() + "/";
        return server;
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static ServiceController<Server> sServer;

    /**
     * Runs the services that the app started, as the system would: one Server, created on its
     * first start and destroyed once it stops itself.
     */
    public static ServiceController<Server> runServices() {
        ShadowApplication app = shadowOf((Application) App.getContext());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (sServer == null)
                sServer = Robolectric.buildService(Server.class, intent).create();
            sServer.withIntent(intent).startCommand(0, 1);
        }
        ServiceController<Server> server = sServer;
        if (server != null && shadowOf(server.get()).isStoppedBySelf()) {
            server.destroy();
            sServer = null;
        }
        return server;
    }

    /** Drops the singletons that hold the last test's application. */
    public static void reset() throws Exception {
        sServer = null;
        for (String[] field : new String[][]{
                {"com.privenex.antivirus.prefs.SettingsHelper", "sInstance"},
                {"com.privenex.antivirus.prefs.LocalSettings", "sInstance"},
                {"com.privenex.antivirus.db.AppDatabase", "sInstance"},
                {"de.greenrobot.event.EventBus", "defaultInstance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
