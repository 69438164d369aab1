/*
 * Hosts every screen in one container and switches between them by tag. loadFragment builds a
 * fresh fragment for a known tag and replaces the container's content; the main screen is loaded
 * on a fresh start and stays at the bottom, while other screens go on the back stack. Screens open
 * from the menu, from a StartScanEvent on the EventBus, or from an intent with the show-result
 * action. Its screens share the one AdHelper and Upgrader made here before super.onCreate.
 */
package com.privenex.antivirus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.privenex.antivirus.ad.AdHelper;
import com.privenex.antivirus.events.StartScanEvent;
import com.privenex.antivirus.logic.AppController;
import com.privenex.antivirus.main.IgnoreListFragment;
import com.privenex.antivirus.main.MainFragment;
import com.privenex.antivirus.main.ScanFragment;
import com.privenex.antivirus.main.ScanResultFragment;
import com.privenex.antivirus.prefs.SettingsFragment;
import com.privenex.antivirus.pro.Upgrader;
import com.privenex.antivirus.utils.UiUtil;

import de.greenrobot.event.EventBus;

/**
 * Hosts the screens. The main screen is the base; every other screen is put on the back stack
 * under its TAG.
 */
public class MainActivity extends AppCompatActivity implements AppController {
    /**
     * An intent with this action opens the scan result screen above the main one, whether it
     * starts the activity or reaches the running one.
     */
    public static String ACTION_SHOW_RESULT = "com.privenex.antivirus.action.SHOW_RESULT";

    private AdHelper mAdHelper;
    private Upgrader mUpgrader;

    @Override
    protected void attachBaseContext(Context newBase) {
        // newBase is not used; the attached context comes from App, so this activity's strings
        // follow the settings language rather than the system's.
        super.attachBaseContext(App.getLocalizedContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtil.applyTheme(this);
        // Restored screens ask for these while super.onCreate brings them back.
        mAdHelper = new AdHelper(this);
        mUpgrader = new Upgrader(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        EventBus.getDefault().register(this);

        // Only on a fresh start: after recreation the fragment manager restores the screens and
        // back stack itself, and the launch intent was already handled.
        if (savedInstanceState == null) {
            loadFragment(MainFragment.TAG);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && ACTION_SHOW_RESULT.equals(intent.getAction()))
            loadFragment(ScanResultFragment.TAG);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // After release, upgrade on this Upgrader returns at once, without buying or showing
        // anything.
        mUpgrader.release();
        super.onDestroy();
    }

    public void onEvent(StartScanEvent event) {
        // EventBus may call onEvent on the posting thread, so the fragment change is moved to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadFragment(ScanFragment.TAG);
            }
        });
    }

    public void loadFragment(String tag) {
        Fragment fragment;
        if (MainFragment.TAG.equals(tag)) fragment = new MainFragment();
        else if (ScanFragment.TAG.equals(tag)) fragment = new ScanFragment();
        else if (ScanResultFragment.TAG.equals(tag)) fragment = new ScanResultFragment();
        else if (IgnoreListFragment.TAG.equals(tag)) fragment = new IgnoreListFragment();
        else if (SettingsFragment.TAG.equals(tag)) fragment = new SettingsFragment();
        else return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag);
        // Keeping main off the back stack means back from main leaves the activity instead of
        // showing an empty container; after main, settings, ignore list, back returns to settings
        // and then to main.
        if (!MainFragment.TAG.equals(tag))
            transaction.addToBackStack(tag);
        // Allows the change after state was saved, for example when a scan event arrives while the
        // activity is stopped; such a change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Sets the action bar's title. Screens that set it themselves would otherwise keep theirs
     * showing after the user goes back.
     */
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ignore_list) {
            loadFragment(IgnoreListFragment.TAG);
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            loadFragment(SettingsFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public AdHelper adHelper() {
        return mAdHelper;
    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }

    /** The app has no start conditions beyond those of the protection service. */
    @Override
    public boolean checkConstraints() {
        return true;
    }
}
