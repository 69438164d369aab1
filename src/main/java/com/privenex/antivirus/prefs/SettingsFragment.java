/*
 * Shows the settings screen from R.xml.settings and keeps it in step with App.settings(). On
 * creation, the current values are exported into the "prefs" shared preferences file that the
 * screen is bound to. While the fragment is resumed, each change made there is imported back into
 * App.settings() and then handled by onPrefChanged. onPrefChanged refreshes the language and theme
 * summaries. It also turns the protection switch into ServerManager activation, or into an upgrade
 * prompt when App.isPro() is false.
 */
package com.privenex.antivirus.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.privenex.antivirus.App;
import com.privenex.antivirus.R;
import com.privenex.antivirus.events.RestartAppEvent;
import com.privenex.antivirus.logic.ServerManager;
import com.privenex.antivirus.pro.ProHelper;
import com.privenex.antivirus.pro.Upgrader;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public static String TAG = "SettingsFragment";

    private ArrayList<String> mAutoSummaryPrefs;


    private Context mContext;
    private SharedPreferences mSharedPrefs;
    private Upgrader mUpgrader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mContext = getActivity().getApplicationContext();

        ProHelper.applyProState(App.settings().getIsAppUpgraded());

        mUpgrader = new Upgrader((AppCompatActivity) getActivity());

        mSharedPrefs = mContext.getSharedPreferences(SettingsHelper.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The export comes before the preferences are inflated, so each widget loads the current
        // value instead of a stale one from the file.
        App.settings().exportPrefs(mSharedPrefs);

        // Binds the screen to the same file name used above; without this, the widgets would read
        // the default preferences file.
        getPreferenceManager().setSharedPreferencesName(SettingsHelper.SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.settings);

        mAutoSummaryPrefs = new ArrayList<>();
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LANGUAGE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_THEME);
        // Runs the summary update once for the starting values, since the change listener only
        // reports later edits.
        for (String key : mAutoSummaryPrefs) {
            onPrefChanged(key);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so edits made while paused
        // are not imported.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onPrefChanged(String key) {
        LogHelper.log("onPrefChanged : " + key);
        // pref is null when the key has no entry in R.xml.settings.
        Preference pref = findPreference(key);
        if (mAutoSummaryPrefs.contains(key)) {
            App.settings().updatePreferenceSummary(mContext, pref, key);
        }

        if(key.equals(SettingsHelper.KEY_PREF_PROTECTION_ENABLED)){
            if(App.settings().getProtectionEnabled()){
                if(!App.isPro()){
                    Runnable upgradeAction = new Runnable() {
                        @Override
                        public void run() {
                            mUpgrader.upgrade();
                        }
                    };
                    ProHelper.alertProFeatureRestriction(getActivity(), upgradeAction);
                    // Both the stored setting and the switch are reset. setChecked also writes
                    // false to the shared file, so while the listener is registered this method
                    // runs again for the key and takes the deactivate branch.
                    App.settings().setProtectionEnabled(false);
                    ((SwitchPreference)pref).setChecked(false);
                    return;
                }
                ServerManager.activate();
            }else{
                ServerManager.deactivate();
            }
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        pref.getKey();
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        LogHelper.log("onSharedPreferenceChanged : " + key);
        // Imported before onPrefChanged, which reads the new value through App.settings() rather
        // than from sharedPreferences.
        App.settings().importPref(key, sharedPreferences);
        if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            // Allow the activity to refresh if the current Locale was changed
            EventBus.getDefault().postSticky(new RestartAppEvent());
            getActivity().recreate();

        }
        onPrefChanged(key);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set the title bar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.uiSettings_windowTitle));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // mUpgrader is null if the fragment is destroyed before onCreatePreferences ran.
        if(mUpgrader != null){
            mUpgrader.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }
}
