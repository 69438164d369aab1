/*
 * Robolectric tests of the issues list that opens from the main screen's protection state. setUp
 * installs two apps and stores threat records for them and for a package that is not installed. It
 * then starts MainActivity, waits for "3 issues found", taps the state and waits until the list
 * holds three rows. So each test starts from the never-scanned row plus two threat rows. The
 * helpers read the header, flatten rows to "title: description" strings, find a row by its
 * description and take the next activity started on the application. tearDown resets Device so
 * installs and stored records do not leak into the next test.
 */
package com.privenex.antivirus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privenex.antivirus.App;
import com.privenex.antivirus.Device;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.model.ThreatInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanResultTest {
    static final String BANNED = "com.example.flashlight";
    static final String HIDDEN = "com.example.updater";
    MainActivity mActivity;
    RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        // The two installs differ in installer: Flashlight has none, Updater comes from
        // Device.STORE. Both threats below match an installed package, so both become rows.
        Device.install(BANNED, "Flashlight", null, true, false);
        Device.install(HIDDEN, "Updater", Device.STORE, false, false);
        ThreatAppEntity.createFromInfo(new ThreatInfo(BANNED, true, true, false)).save();
        ThreatAppEntity.createFromInfo(new ThreatInfo(HIDDEN, false, false, true)).save();
        // A threat of an app that is gone is dropped when the list loads.
        ThreatAppEntity.createFromInfo(new ThreatInfo("com.example.gone", true, false, false)).save();

        // setup() drives the activity through create, start and resume, so the main screen exists
        // before the test polls its views.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = mActivity.findViewById(R.id.protection_state);
        // Three is the never-scanned issue plus the two installed threats; the record for
        // com.example.gone is not counted, or the text would start with 4.
        assertTrue(Device.waitFor(() -> state.getText().toString().startsWith("3 issues found"), 3000));
        state.performClick();
        // The list view only exists once the tap has opened the result screen, so the test polls
        // for it before reading it.
        assertTrue(Device.waitFor(() -> mActivity.findViewById(R.id.issues_list) != null, 2000));
        mList = mActivity.findViewById(R.id.issues_list);
        // Rows are bound asynchronously; waiting for three attached children lets every test index
        // rows by position and look them up by description.
        assertTrue(Device.waitFor(() -> mList.getChildCount() == 3, 3000));
    }

    @After
    public void tearDown() throws Exception {
        Device.reset();
    }

    /**
     * Reads the result header, for example "3 issues found", "1 issue found" or "No issues found".
     */
    String header() {
        return ((TextView) mActivity.findViewById(R.id.result_description)).getText().toString();
    }

    /**
     * Builds one "title: description" string per attached child, such as "Suspicious app:
     * Flashlight", so it reflects only what the RecyclerView has laid out.
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < mList.getChildCount(); i++) {
            View row = mList.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.issue_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.issue_description)).getText());
        }
        return rows;
    }

    /**
     * Matches the description exactly and returns the first such row, or null; tests use the null
     * to prove a row was removed.
     */
    View row(String description) {
        for (int i = 0; i < mList.getChildCount(); i++) {
            View row = mList.getChildAt(i);
            if (((TextView) row.findViewById(R.id.issue_description)).getText().toString().equals(description))
                return row;
        }
        return null;
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call yields the next one
     * started, or null when none was.
     */
    Intent opened() {
        return shadowOf((Application) App.getContext()).getNextStartedActivity();
    }

    @Test
    public void listsTheNeverScannedIssueAndEachThreatOfAnInstalledApp() {
        assertEquals(List.of("Device never scanned: Scan your apps to find threats.",
                "Suspicious app: Flashlight", "Suspicious app: Updater"), rows());
        assertEquals("3 issues found", header());
        // A non-empty list turns the status bar to the danger colour; the safe case later checks
        // state_ok_dark instead.
        assertEquals(ContextCompat.getColor(mActivity, R.color.state_danger_dark), mActivity.getWindow().getStatusBarColor());
        // The record of the uninstalled package is deleted from the database, not just left out of
        // the list.
        assertNull(ThreatAppDB.i().getOneByPackage("com.example.gone"));
        assertEquals("Scan", ((TextView) row("Scan your apps to find threats.").findViewById(R.id.resolve)).getText().toString());
        // The Updater row's content names why it was flagged.
        assertEquals("Hides its launcher icon", ((TextView) row("Updater").findViewById(R.id.content)).getText().toString());
        // Rows that were shown are marked seen.
        assertTrue(ThreatAppDB.i().getUnseenThreats().isEmpty());
    }

    @Test
    public void threatRowActions() throws Exception {
        // Resolve on a threat row opens the system details page for that package, built as a
        // package: URI.
        row("Flashlight").findViewById(R.id.resolve).performClick();
        Intent info = opened();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.fromParts("package", BANNED, null), info.getData());

        // The others open their store page; a banned app first explains that its page may be gone.
        row("Updater").findViewById(R.id.content_section).performClick();
        assertEquals("market://details?id=" + HIDDEN, opened().getDataString());
        row("Flashlight").findViewById(R.id.content_section).performClick();
        // A condition that never holds makes waitFor a fixed 100 ms pause so the dialog can
        // appear; its result is ignored.
        Device.waitFor(() -> false, 100);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.getContext().getString(R.string.msg_noteAboutUnavailableApps),
                ((TextView) note.findViewById(android.R.id.message)).getText().toString());
        // Nothing is started until the note is confirmed.
        assertNull(opened());
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> false, 100);
        assertEquals("https://play.google.com/store/apps/details?id=" + BANNED, opened().getDataString());

        row("Flashlight").findViewById(R.id.ignore).performClick();
        // Ignoring removes the row and drops the header to 2, checked together because both update
        // asynchronously.
        assertTrue(Device.waitFor(() -> header().equals("2 issues found") && mList.getChildCount() == 2, 3000));
        assertNull(row("Flashlight"));
        // Ignore moves the package from the threat database into the ignored one.
        assertNull(ThreatAppDB.i().getOneByPackage(BANNED));
        assertNotNull(IgnoredAppDB.i().getOneByPackage(BANNED));
    }

    @Test
    public void ignoringTheFirstScanAndUninstallingLeaveTheDeviceSafe() throws Exception {
        // The second tap comes before the rows below the first are rebound.
        row("Scan your apps to find threats.").findViewById(R.id.ignore).performClick();
        row("Flashlight").findViewById(R.id.ignore).performClick();
        // With one issue left the header uses the singular "issue".
        assertTrue(Device.waitFor(() -> header().equals("1 issue found") && mList.getChildCount() == 1, 3000));
        assertEquals(List.of("Suspicious app: Updater"), rows());
        // Ignoring the never-scanned row is kept as a setting rather than as a database record.
        assertTrue(App.settings().getIgnoreFirstScan());

        // Uninstalling the remaining apps empties the list while the screen stays open.
        Device.uninstall(BANNED);
        Device.uninstall(HIDDEN);
        assertTrue(Device.waitFor(() -> mList.getChildCount() == 0, 3000));
        assertEquals("No issues found", header());
        assertEquals(App.getContext().getString(R.string.msg_device_safe),
                ((TextView) mActivity.findViewById(R.id.result_msg)).getText().toString());
        // With no issues the status bar switches to the ok colour.
        assertEquals(ContextCompat.getColor(mActivity, R.color.state_ok_dark), mActivity.getWindow().getStatusBarColor());
    }

    @Test
    public void theNeverScannedRowStartsAScan() throws Exception {
        // Resolve on the never-scanned row replaces the container's fragment with the scan screen.
        row("Scan your apps to find threats.").findViewById(R.id.resolve).performClick();
        assertTrue(Device.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScanFragment, 2000));
    }
}
