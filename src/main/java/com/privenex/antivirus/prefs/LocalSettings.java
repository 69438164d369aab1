/*
 * Stores local preferences in the shared preferences file named "localPrefs", kept apart from
 * SettingsHelper's "prefs" file, and holds the threat state. i() builds a single instance on first
 * use from the App context.
 */
package com.privenex.antivirus.prefs;

import android.content.Context;

import com.privenex.antivirus.App;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LogHelper;

public class LocalSettings extends BasePrefsHelper {
    public static String TAG = "LocalSettings";
    private static LocalSettings sInstance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized LocalSettings i(){
        if(sInstance == null){
            sInstance = new LocalSettings(App.getContext());
        }
        return sInstance;
    }

    @Override
    protected String getSharedPreferencesName()
    {
        return SHARED_PREFERENCES_NAME;
    }

    public LocalSettings(Context context){
        super(context);
    }

    public static String KEY_PREF_THREAT_STATE = "prefThreatState";



    public static String SHARED_PREFERENCES_NAME = "localPrefs";


    public void loadDefaultPrefs(){
            LogHelper.log(TAG, "loadDefaultPrefs");

    }

    /**
     * Reads ThreatInfo.STATE_SAFE when no state has been stored yet.
     */
    public int getThreatState(){ return getInt(KEY_PREF_THREAT_STATE, ThreatInfo.STATE_SAFE);}
    public void setThreatState(int value){ put(KEY_PREF_THREAT_STATE, value); }

}
