/*
 * Robolectric tests of the scan flow, from the main screen's start button through the progress
 * screen to the results and back. setUp installs the store and five apps, marks Spy as ignored and
 * starts a local StoreServer that lists two of the packages. It then starts MainActivity and
 * pauses 200 ms. The failure tests either remove the active network or point
 * ScanManager.CONNECTIVITY_URL at a page that answers 404, or at one that answers late. screen()
 * reads the fragment in R.id.container, which the tests poll to follow navigation. tearDown stops
 * the server before resetting Device.
 */
package com.privenex.antivirus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privenex.antivirus.App;
import com.privenex.antivirus.Device;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.logic.ScanManager;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.stubs.StoreServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    StoreServer mStore;
    MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Device.installStore();
        Device.install("com.example.notes", "Notes", Device.STORE, true, false);
        Device.install("com.example.flashlight", "Flashlight", null, true, false);
        // Updater's fourth argument is false where the other installs pass true; the scan later
        // reports it as hiding its launcher icon.
        Device.install("com.example.updater", "Updater", Device.STORE, false, false);
        Device.install("com.google.android.youtube", "YouTube", null, true, false);
        // Would be flagged, but the user keeps it out of scans.
        Device.install("com.example.spy", "Spy", null, true, false);
        // Spy is in the ignored database before the scan, so it is not among the two threats
        // counted below.
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.spy"));
        // The server answers 200 on the details page of these two packages and 404 for every other
        // package.
        mStore = Device.startStore("com.example.notes", "com.example.updater");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A condition that never holds turns waitFor into a fixed pause for the main screen to
        // settle.
        Device.waitFor(() -> false, 200);
    }

    @After
    public void tearDown() throws Exception {
        mStore.stop();
        Device.reset();
    }

    Object screen() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanFlagsTheUnsafeAppsAndShowsThem() throws Exception {
        mActivity.findViewById(R.id.start_scan).performClick();
        // The progress views exist only once ScanFragment has inflated, so the test waits for both
        // before keeping references to them.
        assertTrue(Device.waitFor(() -> screen() instanceof ScanFragment && mActivity.findViewById(R.id.progress) != null, 2000));
        View progress = mActivity.findViewById(R.id.progress);
        TextView appName = mActivity.findViewById(R.id.app_name);
        TextView threats = mActivity.findViewById(R.id.threats_count);

        // The long limit leaves time for the scan to visit every installed app and query the local
        // server.
        assertTrue(Device.waitFor(() -> screen() instanceof ScanResultFragment, 20000));
        // The progress view's text is also its content description, so "100%" shows that the scan
        // reached the end.
        assertEquals("100%", progress.getContentDescription());
        // The views kept before navigation still hold the final values: two threats and the last
        // app name.
        assertEquals("2", threats.getText().toString());
        assertTrue(appName.getText().length() > 0);

        List<String> stored = new ArrayList<>();
        for (ThreatAppEntity e : ThreatAppDB.i().getAll()) stored.add(e.getPackage());
        // sort(null) uses natural order, so the check does not depend on the order the database
        // returns.
        stored.sort(null);
        assertEquals(List.of("com.example.flashlight", "com.example.updater"), stored);
        // A completed scan stores a positive last scan time; the failed check below leaves it at
        // 0.
        assertTrue(App.settings().getLastScanTime() > 0);

        RecyclerView list = mActivity.findViewById(R.id.issues_list);
        assertTrue(Device.waitFor(() -> list.getChildCount() == 2, 3000));
        assertEquals("2 issues found", text(R.id.result_description));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.issue_description)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.content)).getText());
        }
        // These rows pair the app name with the reason it was flagged, in the list's order.
        assertEquals(List.of("Flashlight: Not available on the store", "Updater: Hides its launcher icon"), rows);

        mActivity.onBackPressed();
        // Back returns to MainFragment, whose state now reflects the two stored threats.
        assertTrue(Device.waitFor(() -> screen() instanceof MainFragment && text(R.id.protection_state).startsWith("2 issues"), 3000));
        assertTrue(text(R.id.last_scanned).startsWith("Last scan: "));
    }

    @Test
    public void scanNeedsTheNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the scan stops before any request: the screen stays on
        // MainFragment and an error dialog is shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        mActivity.findViewById(R.id.start_scan).performClick();
        Device.waitFor(() -> false, 300);
        assertTrue(screen() instanceof MainFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(App.getContext().getString(R.string.msg_internetUnavailable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aFailedConnectivityCheckShowsTheErrorAndClosingItGoesBack() throws Exception {
        // An unlisted details page answers 404, which the scan reports as a connection error.
        ScanManager.CONNECTIVITY_URL = mStore.url() + "/store/apps/details?id=unlisted";
        mActivity.findViewById(R.id.start_scan).performClick();
        assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(App.getContext().getString(R.string.msg_connectionError),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // No scan ran, so the last scan time stays 0.
        assertEquals(0, App.settings().getLastScanTime());

        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the error dialog leads back to the main screen.
        assertTrue(Device.waitFor(() -> screen() instanceof MainFragment, 2000));
    }

    @Test
    public void stopEndsTheScanAndOpensTheResults() throws Exception {
        mActivity.findViewById(R.id.start_scan).performClick();
        assertTrue(Device.waitFor(() -> screen() instanceof ScanFragment && mActivity.findViewById(R.id.stop) != null, 2000));
        mActivity.findViewById(R.id.stop).performClick();
        assertTrue(Device.waitFor(() -> screen() instanceof ScanResultFragment, 2000));
        // The scan fragment is removed rather than kept behind the results, leaving one back-stack
        // entry.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(ScanFragment.TAG));
        assertEquals(1, mActivity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void stoppingDuringTheConnectivityCheckKeepsTheEarlierResults() throws Exception {
        // Earlier results: one stored threat and a last scan time of 1000, which the stopped scan
        // must keep.
        ThreatAppEntity.createFromInfo(new ThreatInfo("com.example.flashlight", true, true, false)).save();
        App.settings().setLastScanTime(1000);
        // Port 0 takes a free port; the handler sleeps 1 s before answering, so the check is still
        // running when stop is tapped.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        ScanManager.CONNECTIVITY_URL = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        try {
            mActivity.findViewById(R.id.start_scan).performClick();
            // 500 ms is shorter than the server's delay, so the check has not finished when stop
            // is tapped.
            assertTrue(Device.waitFor(() -> screen() instanceof ScanFragment && mActivity.findViewById(R.id.stop) != null, 500));
            mActivity.findViewById(R.id.stop).performClick();
            // The 1500 ms pause outlasts the 1 s reply, so a late answer would have had time to
            // replace the earlier results.
            Device.waitFor(() -> false, 1500);
            assertTrue(screen() instanceof ScanResultFragment);
            assertEquals(1000, App.settings().getLastScanTime());
            assertEquals(1, ThreatAppDB.i().getAll().size());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            slow.stop(0);
        }
    }
}
