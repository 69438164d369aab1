/*
 * Holds the app's main settings in the preferences file named "prefs" through
 * BasePrefsHelperHarmony, with a getter and a setter per key. A single instance is shared:
 * load(context) creates it without migration, and i() creates it from the App context with
 * migration. Migration runs in the constructor on a non-first install whose first-time marker is
 * unset. It reads the older Tray-based store of the same name and copies its upgrade flag across.
 * The constructor then records each key's type with setPrefType, and loadDefaultPrefs writes the
 * starting values.
 */
package com.privenex.antivirus.prefs;

import android.content.Context;

import com.privenex.antivirus.App;
import com.privenex.antivirus.R;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelperHarmony;
import com.privenex.taflib.helpers.BasePrefsHelperTray;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LocaleHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.Arrays;

public class SettingsHelper extends BasePrefsHelperHarmony {
    public static String TAG = "SettingsHelper";
    private static SettingsHelper sInstance;

    /**
     * Whichever of load or i runs first decides whether migration happens; later calls return that
     * instance and ignore the context.
     */
    public static synchronized SettingsHelper load(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsHelper(context, false);
        }
        return sInstance;
    }

    public static synchronized SettingsHelper i() {
        if (sInstance == null) {
            sInstance = new SettingsHelper(App.getContext(), true);
        }
        return sInstance;
    }

    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_THEME = "prefTheme";
    public static String KEY_PREF_BACKUP="prefBackup";
    public static String KEY_PREF_RESTORE="prefRestore";


    public static String KEY_PREF_FIRST_TIME_START_SERVER = "prefFirstTimeStartServer";

    public static String KEY_PREF_UI_FIRST_TIME = "prefUiFirstTime";
    public static String KEY_PREF_APP_UPGRADED = "prefAppUpgraded";
    public static String KEY_PREF_ACTION_CONSUMED = "prefActionConsumed";
    public static String KEY_PREF_APP_LAST_SCAN_TIME = "prefAppLastScanTime";

    public static String KEY_PREF_VERSION_CODE = "prefVersionCode";
    public static String KEY_PREF_FIRST_TIME = "prefFirstTime";

    public static String KEY_PREF_DB_INITIALIZED = "prefDbInitialized";
    public static String KEY_PREF_PROTECTION_ENABLED = "prefProtectionEnabled";


    public static String KEY_PREF_THREAT_STATE = "prefThreatState";
    public static String KEY_PREF_LAST_SCAN_TIME = "prefLastScanTime";
    public static String KEY_PREF_SERVER_ACTIVATED = "prefServerActivated";
    public static String KEY_PREF_LAST_AUTO_SCAN_TIME = "prefLastAutoScanTime";
    public static String KEY_PREF_IGNORE_PROTECTION = "prefIgnoreProtection";
    public static String KEY_PREF_IGNORE_FIRST_SCAN = "prefIgnoreFirstScan";
    public static String KEY_PREF_THREAT_DETECTED_SIGNAL = "prefThreatDetectedSignal";


    public static String SHARED_PREFERENCES_NAME = "prefs";

    /**
     * Marker for the first-time flag: the app counts as started before only when the stored int
     * equals 777, so a missing key, read as 0, means first time.
     */
    int NOT_FIRST_TIME_SIGNATURE = 777;

    public SettingsHelper(Context context, boolean migrate) {
        super(context);

        if(migrate){
            // A first install has no old store to read, so migration is skipped.
            if(!PackageHelper.isFirstInstall(mContext)){
                if(getFirstTime()){
                    // forcing upgrade detection
                    BasePrefsHelperMultiProcessTrayImpl oldBasePrefs = new BasePrefsHelperMultiProcessTrayImpl(context);
                    // For example, an old store holding 777 gives isFirstTime false, so its
                    // upgrade flag is copied; any other value, including the default 0, leaves the
                    // upgrade flag untouched.
                    boolean isFirstTime = (oldBasePrefs.getInt(KEY_PREF_FIRST_TIME, 0) != NOT_FIRST_TIME_SIGNATURE);
                    if(!isFirstTime)
                        setIsAppUpgraded(oldBasePrefs.getBoolean(KEY_PREF_APP_UPGRADED, false));
                }
            }
        }

        //WHEN YOU ADD A new KEY ALWAYS
        // define its type
        setPrefType(KEY_PREF_VERSION_CODE, TYPE_INT);
        setPrefType(KEY_PREF_ACTION_CONSUMED, TYPE_BOOLEAN);

        setPrefType(KEY_PREF_LANGUAGE, TYPE_STRING);
        setPrefType(KEY_PREF_THEME, TYPE_STRING);

        setPrefType(KEY_PREF_FIRST_TIME_START_SERVER, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_DB_INITIALIZED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_PROTECTION_ENABLED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_THREAT_STATE, TYPE_INT);
        setPrefType(KEY_PREF_LAST_SCAN_TIME, TYPE_LONG);
        setPrefType(KEY_PREF_SERVER_ACTIVATED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_LAST_AUTO_SCAN_TIME, TYPE_LONG);
        setPrefType(KEY_PREF_APP_LAST_SCAN_TIME, TYPE_LONG);
        setPrefType(KEY_PREF_IGNORE_PROTECTION, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_IGNORE_FIRST_SCAN, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_THREAT_DETECTED_SIGNAL, TYPE_LONG);



    }

    @Override
    protected String getSharedPreferencesName()
    {
        return SHARED_PREFERENCES_NAME;
    }


    /**
     * Marks the app as started by storing 777. It then writes the version code, a supported
     * language, the light theme, and reset protection, threat and scan values. The upgrade flag
     * and both first-start flags are left as they are.
     */
    public void loadDefaultPrefs(){
        LogHelper.log(TAG, "loadDefaultPrefs");

        DisplayHelper.getScreenSize(mContext);

        setFirstTime(false);
        setVersionCode(AppHelper.getVersionCode(mContext));
        setLanguage(getDefaultLanguage());
        setTheme(DefaultPrefs.THEME);

        setDbInitialized(false);
        setProtectionEnabled(false);
        setThreatState(ThreatInfo.STATE_SAFE);
        setLastScanTime(0);
        setServerActivated(false);
        setIgnoreProtection(false);
        setIgnoreFirstScan(false);

    }

    /**
     * Uses the device language when R.array.prefLanguageValues lists it, and otherwise "en".
     * Unlike getLanguage, the result is a value from that list or "en".
     */
    public String getDefaultLanguage(){
        String language = LocaleHelper.getLanguage();

        String[] languages = mContext.getResources().getStringArray(R.array.prefLanguageValues);

        boolean inList = Arrays.asList(languages).contains(language);

        if(!inList)
            language = "en";

        return language;
    }

    /**
     * Increments a counter rather than setting a flag, so each call changes the stored value: a
     * missing key reads as 0 and becomes 1, then 2, and so on.
     */
    public void sendThreatDetectedSignal(){
        put(KEY_PREF_THREAT_DETECTED_SIGNAL, getLong(KEY_PREF_THREAT_DETECTED_SIGNAL, 0L)+1);
    }

    public boolean getIgnoreFirstScan(){ return getBoolean(KEY_PREF_IGNORE_FIRST_SCAN, false); }
    public void setIgnoreFirstScan(boolean value){ put(KEY_PREF_IGNORE_FIRST_SCAN, value); }

    public boolean getIgnoreProtection(){ return getBoolean(KEY_PREF_IGNORE_PROTECTION, false); }
    public void setIgnoreProtection(boolean value){ put(KEY_PREF_IGNORE_PROTECTION, value); }

    /**
     * The app uid is passed with KEY_PREF_APP_LAST_SCAN_TIME to the base getLong and put, with 0
     * as the default.
     */
    public long getAppLastScanTime(String appUid){ return getLong(KEY_PREF_APP_LAST_SCAN_TIME, appUid, 0L); }
    public void setAppLastScanTime(String appUid, long time){  put(KEY_PREF_APP_LAST_SCAN_TIME, appUid, time); }

    public boolean getServerActivated(){ return getBoolean(KEY_PREF_SERVER_ACTIVATED, false); }
    public void setServerActivated(boolean value){ put(KEY_PREF_SERVER_ACTIVATED, value); }

    public long getLastScanTime(){ return getLong(KEY_PREF_LAST_SCAN_TIME, 0L);}
    public void setLastScanTime(long value){ put(KEY_PREF_LAST_SCAN_TIME, value); }

    public int getThreatState(){ return getInt(KEY_PREF_THREAT_STATE, ThreatInfo.STATE_SAFE);}
    public void setThreatState(int value){ put(KEY_PREF_THREAT_STATE, value); }

    public boolean getProtectionEnabled(){ return getBoolean(KEY_PREF_PROTECTION_ENABLED, false); }
    public void setProtectionEnabled(boolean value){ put(KEY_PREF_PROTECTION_ENABLED, value); }

    public boolean getDbInitialized(){ return getBoolean(KEY_PREF_DB_INITIALIZED, false); }
    public void setDbInitialized(boolean value){ put(KEY_PREF_DB_INITIALIZED, value); }

    /**
     * Defaults to true until something stores false.
     */
    public boolean getFirstTimeStart(){ return getBoolean(KEY_PREF_FIRST_TIME_START_SERVER, true); }
    public void setFirstTimeStart(boolean value){ put(KEY_PREF_FIRST_TIME_START_SERVER, value); }

    public int getVersionCode(){ return getInt(KEY_PREF_VERSION_CODE, 0); }
    public void setVersionCode(int value){ put(KEY_PREF_VERSION_CODE, value); }

   public boolean getUiFirstTime(){ return getBoolean(KEY_PREF_UI_FIRST_TIME, true); }
    public void setUiFirstTime(boolean value){ put(KEY_PREF_UI_FIRST_TIME, value); }

    public boolean getIsAppUpgraded(){ return getBoolean(KEY_PREF_APP_UPGRADED, false); }
    public void setIsAppUpgraded(boolean value){ put(KEY_PREF_APP_UPGRADED, value); }

    /**
     * The stored int carries this flag, not a boolean: setFirstTime(false) stores 777 and
     * setFirstTime(true) stores 0.
     */
    public boolean getFirstTime(){
        return getInt(KEY_PREF_FIRST_TIME, 0) != NOT_FIRST_TIME_SIGNATURE;
    }
    public void setFirstTime(boolean value){
        put(KEY_PREF_FIRST_TIME, value?0:NOT_FIRST_TIME_SIGNATURE);
    }

    /**
     * The action id, as a string, is passed first and the key second, the reverse order of the
     * per-app scan time calls, with false as the default.
     */
    public boolean getActionConsumed(int actionId){
        return getBoolean(""+actionId, KEY_PREF_ACTION_CONSUMED, false);
    }
    public void setActionConsumed(int actionId, boolean value){
        put(""+actionId, KEY_PREF_ACTION_CONSUMED, value);
    }

    public String getTheme(){ return getString(KEY_PREF_THEME, DefaultPrefs.THEME);}
    public void setTheme(String value){ put(KEY_PREF_THEME, value); }


    /**
     * Falls back to the raw device language, which is not filtered against the supported list the
     * way getDefaultLanguage filters it.
     */
    public String getLanguage(){
        return getString(KEY_PREF_LANGUAGE, LocaleHelper.getLanguage());
    }

    public void setLanguage(String iso) {
        put(KEY_PREF_LANGUAGE, iso);
    }

    /**
     * Reads the older Tray-backed store under the same "prefs" name; only the constructor's
     * migration uses it.
     */
    class BasePrefsHelperMultiProcessTrayImpl extends BasePrefsHelperTray {
        public BasePrefsHelperMultiProcessTrayImpl( Context context) {
            super(context);
        }

        @Override
        protected String getSharedPreferencesName()
        {
            return SettingsHelper.SHARED_PREFERENCES_NAME;
        }

    }

}
