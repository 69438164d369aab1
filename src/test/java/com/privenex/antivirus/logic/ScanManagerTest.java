/*
 * Checks ScanManager's per-app verdicts under Robolectric. Each test installs fake packages
 * through Device, then calls scanApp or the installer and hidden helpers and asserts on the
 * result. setUp installs the store app and starts a stub store server with one package. tearDown
 * stops that server and resets the device, so every test starts from the same packages and
 * settings. The signals helper folds a ThreatInfo into one string, so a single assert covers all
 * three flags.
 */
package com.privenex.antivirus.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.privenex.antivirus.App;
import com.privenex.antivirus.Device;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.stubs.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {
    StoreServer mStore;
    ScanManager mScanManager;
    Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = App.getContext();
        Device.installStore();
        // Only com.example.listed is given to the stub store; the tests treat any other package
        // from the store as unlisted, and the scan reports it as banned.
        mStore = Device.startStore("com.example.listed");
        mScanManager = new ScanManager(null);
    }

    @After
    public void tearDown() throws Exception {
        mStore.stop();
        Device.reset();
    }

    /**
     * The null second argument passes no earlier result. When isSafe holds, no flag is read.
     * Otherwise each set flag adds its word: a hidden-only app gives "hidden " and a banned app
     * from an unknown source gives "banned unknown".
     */
    String signals(String pkg) {
        ThreatInfo info = mScanManager.scanApp(pkg, null);
        return info.isSafe() ? "safe" : (info.banned ? "banned " : "") + (info.hidden ? "hidden " : "")
                + (info.unknownSource ? "unknown" : "");
    }

    @Test
    public void trustedAppsSkipTheChecks() {
        // On the pre-whitelist: neither the installer nor the store listing matters.
        Device.install("com.google.android.youtube", "YouTube", null, false, false);
        Device.install("com.google.android.tv.voiceinput", "Voice input", null, false, false);
        // A system app under a Google name, from the store.
        Device.install("com.google.android.maps2", "Maps", Device.STORE, false, true);
        // The same kind of name, sideloaded and not system: checked like any other app.
        Device.install("com.google.fake", "Fake", null, true, false);

        assertEquals("safe", signals("com.google.android.youtube"));
        assertEquals("safe", signals("com.google.android.tv.voiceinput"));
        assertEquals("safe", signals("com.google.android.maps2"));
        // A last scan time of 0 shows this app was passed without being scanned, while the
        // sideloaded app gets a stamp.
        assertEquals(0, App.settings().getAppLastScanTime("com.google.android.maps2"));
        // Sideloaded and absent from the store listing, it is banned and from an unknown source,
        // but it is not hidden because it has a launcher entry.
        assertEquals("banned unknown", signals("com.google.fake"));
        assertTrue(App.settings().getAppLastScanTime("com.google.fake") > 0);
    }

    @Test
    public void installerRules() {
        Device.install("com.example.store", "A", Device.STORE, true, false);
        Device.install("com.example.other", "B", "org.other.market", true, false);
        Device.install("com.example.adb", "C", "adb", true, false);
        Device.install("com.example.installer", "D", "com.android.packageinstaller", true, false);
        Device.install("com.example.none", "E", null, true, false);

        // The third argument is the default that is returned when the installer cannot decide.
        assertTrue(ScanManager.isInstalledFromMarket(mContext, "com.example.store", false));
        assertTrue(ScanManager.isInstalledFromMarket(mContext, "com.example.other", false));
        // The default here is true, so these false results come from the installer rule and not
        // from the default.
        assertFalse(ScanManager.isInstalledFromMarket(mContext, "com.example.adb", true));
        assertFalse(ScanManager.isInstalledFromMarket(mContext, "com.example.installer", true));
        assertFalse(ScanManager.isInstalledFromMarket(mContext, "com.example.none", true));
        // A package that is not installed gives the default.
        assertTrue(ScanManager.isInstalledFromMarket(mContext, "com.example.missing", true));

        // With no installer, an app older than the store's last update keeps the default.
        Device.pm().getInternalMutablePackageInfo("com.example.none").lastUpdateTime = 500;
        // This is the same package and default that gave false above; only the earlier update time
        // flips the answer.
        assertTrue(ScanManager.isInstalledFromMarket(mContext, "com.example.none", true));

        // With the store disabled every app counts as a market install.
        Device.pm().getInternalMutablePackageInfo(Device.STORE).applicationInfo.enabled = false;
        // The default is false here, so the true result comes from the disabled store.
        assertTrue(ScanManager.isInstalledFromMarket(mContext, "com.example.adb", false));
    }

    @Test
    public void hiddenRule() {
        Device.install("com.example.listed", "Shown", Device.STORE, true, false);
        assertFalse(mScanManager.isHidden("com.example.listed"));

        // Disabling the package's Main component is enough for isHidden. The scan then reports
        // hidden alone, because the app is listed and came from the store.
        mContext.getPackageManager().setComponentEnabledSetting(new ComponentName("com.example.listed", "com.example.listed.Main"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertTrue(mScanManager.isHidden("com.example.listed"));
        assertEquals("hidden ", signals("com.example.listed"));

        Device.install("com.example.nolauncher", "No launcher", Device.STORE, false, false);
        assertTrue(mScanManager.isHidden("com.example.nolauncher"));
    }

    @Test
    public void storeListingAndItsFallbacks() {
        Device.install("com.example.listed", "Listed", Device.STORE, true, false);
        Device.install("com.example.unlisted", "Unlisted", Device.STORE, true, false);
        assertEquals("safe", signals("com.example.listed"));
        // The app came from the store but is missing from the stub listing, so it is banned while
        // its source stays known.
        assertEquals("banned ", signals("com.example.unlisted"));

        // Offline, the store cannot decide: an app not banned before counts as listed, one banned
        // before stays banned.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the scan cannot reach the store.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(mScanManager.scanApp("com.example.unlisted", null).isSafe());
        ThreatInfo earlier = new ThreatInfo("com.example.listed", true, false, false);
        assertTrue(mScanManager.scanApp("com.example.listed", earlier).banned);
    }
}
