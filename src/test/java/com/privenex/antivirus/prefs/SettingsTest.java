/*
 * Robolectric tests of the settings screen, which opens through the action_settings menu item.
 * setUp builds MainActivity, clicks that item and waits until SettingsFragment is found by its tag
 * and has a list view. tap() clicks a preference row by its visible title, as a user would, then
 * pauses 300 ms. The tests check the preference, App.settings(), dialogs, notifications and
 * Device.runServices(). tearDown resets Device.
 */
package com.privenex.antivirus.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.privenex.antivirus.App;
import com.privenex.antivirus.Device;
import com.privenex.antivirus.MainActivity;
import com.privenex.antivirus.R;
import com.privenex.antivirus.logic.NotificationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(mController.get()).clickMenuItem(R.id.action_settings);
        // The fragment commit and its view creation come after the click, so both the fragment and
        // its list view are polled for.
        assertTrue(Device.waitFor(() -> settings() != null && settings().getListView() != null, 2000));
    }

    @After
    public void tearDown() throws Exception {
        Device.reset();
    }

    /**
     * Looks the fragment up on each call, so it returns the current instance after the activity is
     * recreated.
     */
    SettingsFragment settings() {
        return (SettingsFragment) mController.get().getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    /** Taps the row of the preference with this title, as the user does. */
    void tap(String title) throws Exception {
        RecyclerView list = settings().getListView();
        // Only attached children are searched, so a title that is not laid out ends in the
        // AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView titleView = row.findViewById(android.R.id.title);
            if (titleView != null && titleView.getText().toString().equals(title)) {
                row.performClick();
                // A fixed pause lets the click's dialog or stored value settle before the caller
                // checks it.
                Device.waitFor(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void languageIsStoredShownAndAppliedToTheRecreatedActivity() throws Exception {
        assertEquals("Settings", mController.get().getSupportActionBar().getTitle());
        ListPreference language = settings().findPreference(SettingsHelper.KEY_PREF_LANGUAGE);
        assertEquals("English", language.getSummary());

        // Changing the language recreates the activity, so the title is read through
        // mController.get() and the preference is fetched again below instead of reusing language.
        language.setValue("es");
        assertTrue(Device.waitFor(() -> "Ajustes".equals(String.valueOf(mController.get().getSupportActionBar().getTitle())), 3000));
        assertEquals("es", App.settings().getLanguage());
        assertEquals("Español", ((ListPreference) settings().findPreference(SettingsHelper.KEY_PREF_LANGUAGE)).getSummary());
    }

    @Test
    public void theFirstRunTakesTheDeviceLanguageWhenListed() {
        // The default locale is process-wide, so it is saved here and restored in finally for the
        // other tests.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es"));
            assertEquals("es", App.settings().getDefaultLanguage());
            Locale.setDefault(Locale.FRENCH);
            // French is not among the listed languages, so the default falls back to "en".
            assertEquals("en", App.settings().getDefaultLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void themeIsStoredAndShown() throws Exception {
        ListPreference theme = settings().findPreference(SettingsHelper.KEY_PREF_THEME);
        assertEquals("Light", theme.getSummary());
        // ThemeValues.DARK is stored as "dark" and shown as "Dark".
        theme.setValue(ThemeValues.DARK);
        Device.waitFor(() -> false, 200);
        assertEquals("dark", App.settings().getTheme());
        assertEquals("Dark", theme.getSummary());
    }

    @Test
    public void aFreeUserIsAskedToUpgradeAndTheSwitchStaysOff() throws Exception {
        tap("Real-time protection");
        SwitchPreference protection = settings().findPreference(SettingsHelper.KEY_PREF_PROTECTION_ENABLED);
        // For a free user the tap leaves the switch and the stored setting off.
        assertFalse(protection.isChecked());
        assertFalse(App.settings().getProtectionEnabled());

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.getContext().getString(R.string.msg_proFeature),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts an upgrade that does not complete, so a second dialog reports
        // it.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> false, 200);

        Dialog answer = ShadowDialog.getLatestDialog();
        assertEquals(App.getContext().getString(R.string.msg_upgradeNotCompleted),
                ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        assertFalse(App.isPro());
        // Running the services must not activate the protection server for a user who has not
        // paid.
        Device.runServices();
        assertFalse(App.settings().getServerActivated());
    }

    @Test
    public void aPaidUserTurnsTheProtectionServiceOnAndOff() throws Exception {
        // The user is marked as upgraded before the tap, so the switch turns on.
        App.settings().setIsAppUpgraded(true);
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        tap("Real-time protection");
        // runServices() returns non-null while a service runs; it is polled together with the
        // activated flag.
        assertTrue(Device.waitFor(() -> Device.runServices() != null && App.settings().getServerActivated(), 3000));
        assertTrue(((SwitchPreference) settings().findPreference(SettingsHelper.KEY_PREF_PROTECTION_ENABLED)).isChecked());
        // The running protection service posts its notification under SERVER_NOTIFICATION_ID.
        assertNotNull(shadowOf(nm).getNotification(NotificationUtil.SERVER_NOTIFICATION_ID));

        // A second tap turns protection off; the service stops and both settings are cleared.
        tap("Real-time protection");
        assertTrue(Device.waitFor(() -> Device.runServices() == null, 3000));
        assertFalse(App.settings().getServerActivated());
        assertFalse(App.settings().getProtectionEnabled());
    }
}
