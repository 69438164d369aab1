/*
 * Tests the Server service end to end through ServerManager, system broadcasts and the
 * notification manager: activation, alerts on new installs, recovery after boot or restart, and
 * deactivation. setUp installs one listed store app, starts the stub store and sets the upgraded
 * state. tearDown deactivates any service still running before it stops the store and resets the
 * device. The helpers wait for activation, read the alert notification, simulate an install
 * together with its ACTION_PACKAGE_ADDED broadcast, and wait for the results screen to list a
 * given number of issues.
 */
package com.privenex.antivirus.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privenex.antivirus.App;
import com.privenex.antivirus.Device;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.main.ScanResultFragment;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.stubs.StoreServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    StoreServer mStore;
    NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        Device.installStore();
        Device.install("com.example.notes", "Notes", Device.STORE, true, false);
        mStore = Device.startStore("com.example.notes");
        mNotifications = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The paid state, which only tests may set.
        App.settings().setIsAppUpgraded(true);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the scan radar of a service that is still active.
        ServiceController<Server> server = Device.runServices();
        if (server != null) server.get().deactivateAction(null, null);
        mStore.stop();
        Device.reset();
    }

    /** True once activateAction has finished, which is after it saves the activated flag. */
    boolean activated() {
        ServiceController<Server> server = Device.runServices();
        return server != null && server.get().mActivated;
    }

    Notification alert() {
        return shadowOf(mNotifications).getNotification(ThreatAlertManager.ALERT_NOTIFICATION_ID);
    }

    void installApp(String pkg, String label) {
        Device.install(pkg, label, null, true, false);
        // Device.install only adds the package; the broadcast is what reaches the receivers, as a
        // real install would.
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)));
    }

    /** Waits for the results screen to list this many issues. */
    boolean showsIssues(MainActivity activity, int count) throws Exception {
        // Polls until the container holds ScanResultFragment and the issues adapter has the given
        // count. One threat gives 2 rows and three give 4, because a first row comes before the
        // threats, as the label check at child 1 shows.
        return Device.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScanResultFragment
                && ((RecyclerView) activity.findViewById(R.id.issues_list)).getAdapter().getItemCount() == count, 3000);
    }

    @Test
    public void aFlaggedInstallRaisesTheAlertThatOpensTheResults() throws Exception {
        ServerManager.activate();
        assertTrue(Device.waitFor(this::activated, 3000));
        Notification foreground = shadowOf(mNotifications).getNotification(NotificationUtil.SERVER_NOTIFICATION_ID);
        // The foreground notification's title shows that activation finished and that protection
        // is saved as on.
        assertEquals("Real-time protection is on", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(App.settings().getProtectionEnabled());

        // The package is ignored before it is installed; the asserts below show the install still
        // alerts and removes it from the ignore list.
        IgnoredAppDB.i().add(new ThreatAppEntity("com.example.spy"));
        installApp("com.example.spy", "Spy");
        assertTrue(Device.waitFor(() -> alert() != null, 5000));
        assertEquals("Threat found", alert().extras.getString(Notification.EXTRA_TITLE));
        // EXTRA_TEXT_LINES holds one app label for each new threat.
        assertEquals("[Spy]", Arrays.toString(alert().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertNotNull(ThreatAppDB.i().getOneByPackage("com.example.spy"));
        assertFalse(IgnoredAppDB.i().exists("com.example.spy"));
        assertEquals(ThreatInfo.STATE_DANGER, App.settings().getThreatState());

        // Tapping the alert opens the app on the results.
        Intent tap = shadowOf(alert().contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertTrue(showsIssues(controller.get(), 2));
        assertEquals("Spy", ((TextView) ((RecyclerView) controller.get().findViewById(R.id.issues_list)).getChildAt(1)
                .findViewById(R.id.issue_description)).getText().toString());

        // The next alert lists each unseen threat; tapped while the app is open, it shows the results.
        controller.get().onBackPressed();
        installApp("com.example.spy2", "Spy 2");
        installApp("com.example.spy3", "Spy 3");
        // Two new threats give a counted title; Spy is not listed again because it was already
        // alerted.
        assertTrue(Device.waitFor(() -> "2 threats found".equals(alert().extras.getString(Notification.EXTRA_TITLE)), 5000));
        assertEquals("[Spy 2, Spy 3]", Arrays.toString(alert().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // newIntent delivers the tap to the open activity instead of building a new one; three
        // threats plus the first row make 4.
        controller.newIntent(shadowOf(alert().contentIntent).getSavedIntent());
        assertTrue(showsIssues(controller.get(), 4));
    }

    @Test
    public void bootAndUpdateRecoverTheServiceOnlyWhenProtectionIsOn() throws Exception {
        // With protection off, neither boot nor the app's own update starts the service.
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // A condition that never holds turns waitFor into a fixed 200 ms pause, so the broadcasts
        // can be handled.
        Device.waitFor(() -> false, 200);
        assertNull(shadowOf((Application) App.getContext()).peekNextStartedService());

        App.settings().setProtectionEnabled(true);
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Device.waitFor(this::activated, 3000));

        // A restart by the system, with no intent, recovers as well. The destroyed service no
        // longer takes install events.
        Server destroyed = Device.runServices().destroy().get();
        // After destroy, the old instance must be off EventBus, or it would still get install
        // events.
        assertFalse(EventBus.getDefault().isRegistered(destroyed));
        // Clearing the saved flag lets the test see the restarted service set it again.
        App.settings().setServerActivated(false);
        ServiceController<Server> restarted = Robolectric.buildService(Server.class).create();
        restarted.get().onStartCommand(null, 0, 1);
        // Both the saved flag and the new instance's field must be set, which shows activation ran
        // fully after the intentless start.
        assertTrue(Device.waitFor(() -> App.settings().getServerActivated() && restarted.get().mActivated, 3000));
        restarted.destroy();
    }

    @Test
    public void deactivateUndoesTheActivation() throws Exception {
        ServerManager.activate();
        assertTrue(Device.waitFor(this::activated, 3000));
        installApp("com.example.spy", "Spy");
        assertTrue(Device.waitFor(() -> alert() != null, 5000));

        ServerManager.deactivate();
        // deactivate stops the service, clears the alert and saves protection as off, all checked
        // below.
        assertTrue(Device.waitFor(() -> Device.runServices() == null, 3000));
        assertNull(alert());
        assertFalse(App.settings().getProtectionEnabled());

        // No longer registered: a new install is not scanned.
        installApp("com.example.spy2", "Spy 2");
        // A fixed 500 ms pause; a scan of the install would have stored Spy 2 by then.
        Device.waitFor(() -> false, 500);
        assertNull(ThreatAppDB.i().getOneByPackage("com.example.spy2"));
    }
}
