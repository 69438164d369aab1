/*
 * Launches MainActivity on a fresh Robolectric app and checks the first main screen: the danger
 * state, its status bar color, the one-issue text and the scan button.
 */
package com.privenex.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privenex.antivirus.model.ThreatInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() throws Exception {
        // Clears the app's singletons so the next test builds them again on its own application.
        Device.reset();
    }

    @Test
    public void firstStartShowsTheNeverScannedIssueInDanger() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.protection_state);

        // The state text appears later; waitFor idles the main looper for up to 5 seconds until it
        // shows.
        assertTrue(Device.waitFor(() -> state.getText().length() > 0, 5000));
        assertEquals("1 issue found \u2771", state.getText().toString());
        assertEquals(ThreatInfo.STATE_DANGER, App.settings().getThreatState());
        assertEquals(ContextCompat.getColor(activity, R.color.state_danger_dark), activity.getWindow().getStatusBarColor());
        assertEquals("Scan", ((TextView) activity.findViewById(R.id.start_scan)).getText().toString());
    }
}
