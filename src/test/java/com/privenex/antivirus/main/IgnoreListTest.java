/*
 * Drives MainActivity's ignore list screen: it lists ignored apps, adds apps through a
 * multi-choice dialog, removes them by button or context menu, and opens app details. setUp
 * installs four apps, ignores one installed and one uninstalled package, and records the live
 * HandlerThreads. It then opens the ignore list fragment and waits until only Ignored is shown.
 * Helpers read the labels of the visible rows, find a row by its label, and search a dialog's
 * views for its ListView. Further tests cover a reload posted while the screen stops, and a threat
 * ignored from the results going back on the threat list.
 */
package com.privenex.antivirus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.privenex.antivirus.App;
import com.privenex.antivirus.Device;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.events.OnScanResultChangedEvent;
import com.privenex.antivirus.model.ThreatInfo;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {
    ActivityController<MainActivity> mController;
    MainActivity mActivity;
    Set<Thread> mThreadsBefore;

    @Before
    public void setUp() throws Exception {
        Device.install("com.example.zebra", "Zebra", Device.STORE, true, false);
        Device.install("com.example.alpha", "Alpha", Device.STORE, true, false);
        Device.install("com.example.mango", "Mango", null, true, false);
        Device.install("com.example.ignored", "Ignored", null, true, false);
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.ignored"));
        // This ignored package is not installed; it is never shown, and the first test finds it
        // gone from the database once the list has loaded.
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.uninstalled"));
        // The snapshot is taken before the activity exists, so a later check can tell whether the
        // threads the screen starts have ended.
        mThreadsBefore = handlerThreads();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActivity.loadFragment(IgnoreListFragment.TAG);
        assertTrue(Device.waitFor(() -> labels().equals(List.of("Ignored")), 3000));
    }

    @After
    public void tearDown() throws Exception {
        Device.reset();
    }

    /**
     * Collects only live HandlerThreads; plain threads are not tracked.
     */
    static Set<Thread> handlerThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof HandlerThread && t.isAlive()) threads.add(t);
        return threads;
    }

    RecyclerView list() {
        return mActivity.findViewById(R.id.apps_list);
    }

    List<String> labels() {
        List<String> labels = new ArrayList<>();
        RecyclerView list = list();
        // A null list gives an empty result, so waits can poll before the fragment's view exists;
        // only rows currently laid out are read.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        return labels;
    }

    /**
     * Returns null when no visible row has the label, and callers use the result without checking.
     */
    View row(String label) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (((TextView) row.findViewById(R.id.app_name)).getText().toString().equals(label))
                return row;
        }
        return null;
    }

    /**
     * A depth-first search that returns the first ListView found, or null if there is none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void addTwoAppsThenRemoveOne() throws Exception {
        assertNull(IgnoredAppDB.i().getOneByPackage("com.example.uninstalled"));
        assertEquals(App.getContext().getString(R.string.ignoreList), mActivity.getSupportActionBar().getTitle());

        mActivity.findViewById(R.id.add).performClick();
        Device.waitFor(() -> false, 200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(App.getContext().getString(R.string.uiApps_dialogTitle),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView apps = findList(dialog.getWindow().getDecorView());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < apps.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) apps.getChildAt(i);
            shown.add(row.getText().toString());
            assertNotNull(row.getCompoundDrawablesRelative()[0]);
        }
        // The dialog offers installed apps that are not yet ignored, in label order rather than
        // install order, each with an icon; Ignored is left out because it is already on the list.
        assertEquals(List.of("Alpha", "Mango", "Zebra"), shown);

        // Checks Alpha and Zebra, at positions 0 and 2, before confirming with the positive
        // button.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        apps.performItemClick(apps.getChildAt(2), 2, 2);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three rows: Ignored plus the two apps just added.
        assertTrue(Device.waitFor(() -> labels().size() == 3, 3000));
        assertTrue(IgnoredAppDB.i().exists("com.example.alpha"));
        assertTrue(IgnoredAppDB.i().exists("com.example.zebra"));
        assertFalse(IgnoredAppDB.i().exists("com.example.mango"));

        row("Zebra").findViewById(R.id.delete).performClick();
        assertTrue(Device.waitFor(() -> labels().size() == 2 && !labels().contains("Zebra"), 3000));
        assertFalse(IgnoredAppDB.i().exists("com.example.zebra"));

        // The context menu's Remove does the same.
        ContextMenuBuilder menu = new ContextMenuBuilder(mActivity);
        row("Alpha").createContextMenu(menu);
        menu.performIdentifierAction(R.id.action_remove, 0);
        assertTrue(Device.waitFor(() -> labels().equals(List.of("Ignored")), 3000));
        assertFalse(IgnoredAppDB.i().exists("com.example.alpha"));

        // Clicking the row itself, unlike its delete button, opens the system details screen for
        // the app.
        row("Ignored").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf((Application) App.getContext()).getNextStartedActivity().getAction());

        // Back on the main screen, its own title shows again.
        mActivity.onBackPressed();
        assertTrue(Device.waitFor(() -> "Security".equals(String.valueOf(mActivity.getSupportActionBar().getTitle())), 2000));
    }

    @Test
    public void aReloadPostedAsTheScreenStopsShowsOnReturnAndItsThreadEndsWithTheScreen() throws Exception {
        // The app is added straight to the database, so only the event tells the screen to reload.
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.mango"));
        EventBus.getDefault().post(new OnScanResultChangedEvent());
        // The screen stops before the reload's result can be shown; the check after the restart
        // proves the result is not lost.
        mController.pause().stop();
        Device.waitFor(() -> false, 300);
        mController.restart().resume();
        assertTrue(Device.waitFor(() -> labels().equals(List.of("Ignored", "Mango")), 3000));

        mController.pause().stop().destroy();
        // Every HandlerThread alive now must already have existed before the activity, so any
        // thread the screen started has ended with it.
        assertTrue(Device.waitFor(() -> mThreadsBefore.containsAll(handlerThreads()), 3000));
    }

    @Test
    public void removingAnAppIgnoredFromTheResultsPutsItBackOnTheThreatList() throws Exception {
        // Ignored from the results: it carries the scan time of its threat, after its install.
        ThreatAppEntity threat = ThreatAppEntity.createFromInfo(new ThreatInfo("com.example.mango", true, true, false));
        IgnoredAppDB.i().add(threat);
        // Leaving and reopening the fragment makes it read the new entry.
        mActivity.onBackPressed();
        mActivity.loadFragment(IgnoreListFragment.TAG);
        assertTrue(Device.waitFor(() -> labels().size() == 2, 3000));

        row("Mango").findViewById(R.id.delete).performClick();
        assertTrue(Device.waitFor(() -> labels().equals(List.of("Ignored")), 3000));
        row("Ignored").findViewById(R.id.delete).performClick();
        assertTrue(Device.waitFor(() -> labels().isEmpty(), 3000));
        // Mango's threat comes back with the banned signal of the info it was ignored with, while
        // the hand-added entry is only dropped.
        assertTrue(ThreatAppDB.i().getOneByPackage("com.example.mango").getBannedSignal());
        // Added by hand, it has no scan time and is simply dropped.
        assertNull(ThreatAppDB.i().getOneByPackage("com.example.ignored"));
    }
}
