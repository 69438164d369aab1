/*
 * Runs ScanRadar over four installed packages and checks which ones it scans, what lands in
 * ThreatAppDB and how many threat alerts are counted. setUp gives each case one app: A is
 * sideloaded, B is listed in the store, C is on the ignore list, and D was stamped as scanned just
 * now. The run helper moves the main looper's clock forward in steps, and real sleeps give
 * background work time to finish. tearDown stops the radar before the store and the device reset.
 * The last test drives the radar through the Server service and screen broadcasts.
 */
package com.privenex.antivirus.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.privenex.antivirus.App;
import com.privenex.antivirus.Device;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.prefs.SettingsHelper;
import com.privenex.stubs.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanRadarTest {
    StoreServer mStore;
    ScanRadar mRadar;

    @Before
    public void setUp() throws Exception {
        Device.installStore();
        Device.install("com.example.a", "A", null, true, false);
        Device.install("com.example.b", "B", Device.STORE, true, false);
        Device.install("com.example.c", "C", null, true, false);
        Device.install("com.example.d", "D", null, true, false);
        mStore = Device.startStore("com.example.b");
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.c"));
        // A scan time of now makes D not due, so it is skipped although it is sideloaded.
        App.settings().setAppLastScanTime("com.example.d", System.currentTimeMillis());
        ScanManager scanManager = new ScanManager(null);
        mRadar = new ScanRadar(scanManager, new ThreatAlertManager(App.getContext(), null));
    }

    @After
    public void tearDown() throws Exception {
        mRadar.stop();
        mStore.stop();
        Device.reset();
    }

    long alerts() {
        // Reads the counter the tests use as the number of threat alerts; it is 0 if the key was
        // never written.
        return App.settings().getLong(SettingsHelper.KEY_PREF_THREAT_DETECTED_SIGNAL, 0L);
    }

    /** Lets the radar's clock run for the given time, a step at a time. */
    void run(Duration time) throws Exception {
        // Ten steps of a tenth each: for 15 minutes the looper moves 90 seconds at a time, and the
        // 150 ms sleeps, 1.5 s in all, let work on other threads run between steps.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(time.dividedBy(10));
            Thread.sleep(150);
        }
    }

    @Test
    public void scansDueAppsThatAreNotIgnoredAndAlertsOnceAThreat() throws Exception {
        mRadar.start();
        run(Duration.ofMinutes(15));
        // Only A is stored as a threat: B is listed, C is ignored and D is not due.
        assertNotNull(ThreatAppDB.i().getOneByPackage("com.example.a"));
        assertNull(ThreatAppDB.i().getOneByPackage("com.example.b"));
        assertNull(ThreatAppDB.i().getOneByPackage("com.example.c"));
        assertNull(ThreatAppDB.i().getOneByPackage("com.example.d"));
        assertEquals(1, alerts());

        // A day later A is scanned again: the same threat raises no new alert.
        App.settings().setAppLastScanTime("com.example.a", 0);
        run(Duration.ofMinutes(15));
        // The new stamp proves A was scanned, so the unchanged count means the repeat alert was
        // held back, not that the scan was skipped.
        assertTrue(App.settings().getAppLastScanTime("com.example.a") > 0);
        assertEquals(1, alerts());

        // Its signals changed: the changed threat is alerted.
        App.getContext().getPackageManager().setComponentEnabledSetting(new ComponentName("com.example.a", "com.example.a.Main"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // After the hidden signal is added, the stored threat differs from the last alerted one;
        // the reset makes A due again.
        App.settings().setAppLastScanTime("com.example.a", 0);
        run(Duration.ofMinutes(15));
        assertTrue(ThreatAppDB.i().getOneByPackage("com.example.a").getHiddenSignal());
        assertEquals(2, alerts());
    }

    @Test
    public void anAppAddedWhileTheListIsEmptyIsScanned() throws Exception {
        for (String pkg : new String[]{"com.example.a", "com.example.b", "com.example.c", "com.example.d"})
            Device.pm().removePackage(pkg);
        mRadar.start();
        run(Duration.ofMinutes(6));

        Device.install("com.example.a", "A", null, true, false);
        // addApp runs on its own thread and must return within two seconds, so a radar idling on
        // an empty list must not block the caller.
        Thread adder = new Thread(() -> mRadar.addApp("com.example.a"));
        adder.start();
        adder.join(2000);
        assertFalse(adder.isAlive());
        run(Duration.ofMinutes(6));
        assertNotNull(ThreatAppDB.i().getOneByPackage("com.example.a"));
    }

    @Test
    public void theServiceRadarPausesWhileTheScreenIsOff() throws Exception {
        App.settings().setIsAppUpgraded(true);
        ServerManager.activate();
        // The service reacts to the screen only once activateAction has finished.
        assertTrue(Device.waitFor(() -> Device.runServices() != null && Device.runServices().get().mActivated, 3000));
        // While the screen is off, 15 simulated minutes pass and A must stay at scan time 0.
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(Duration.ofMinutes(15));
        assertEquals(0, App.settings().getAppLastScanTime("com.example.a"));

        App.getContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run(Duration.ofMinutes(15));
        assertTrue(App.settings().getAppLastScanTime("com.example.a") > 0);
        // Deactivates here so the service's radar stops before tearDown resets the device.
        Device.runServices().get().deactivateAction(null, null);
    }
}
