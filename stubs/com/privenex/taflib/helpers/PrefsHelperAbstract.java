/*
 * Stand-in for the maker's helper library (taflib), which no registry serves: a typed preference
 * store over the SharedPreferences file that getSharedPreferencesName() names. Two-part keys are
 * stored as "first.second". Every put tells the listeners the key it wrote.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PrefsHelperAbstract {
    public static final int TYPE_INT = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_STRING = 4;

    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    protected Context mContext;
    private final Map<String, Integer> mTypes = new HashMap<>();
    private final List<PrefsListener> mListeners = new CopyOnWriteArrayList<>();

    protected PrefsHelperAbstract(Context context) {
        mContext = context;
    }

    protected abstract String getSharedPreferencesName();

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    public void setPrefType(String key, int type) {
        mTypes.put(key, type);
    }

    public void addPrefsListener(PrefsListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mListeners.remove(listener);
    }

    public int getInt(String key, int defValue) { return prefs().getInt(key, defValue); }
    public long getLong(String key, long defValue) { return prefs().getLong(key, defValue); }
    public long getLong(String key, String subKey, long defValue) { return getLong(key + "." + subKey, defValue); }
    public boolean getBoolean(String key, boolean defValue) { return prefs().getBoolean(key, defValue); }
    public boolean getBoolean(String key, String subKey, boolean defValue) { return getBoolean(key + "." + subKey, defValue); }
    public String getString(String key, String defValue) { return prefs().getString(key, defValue); }

    public void put(String key, int value) { changed(key, prefs().edit().putInt(key, value)); }
    public void put(String key, long value) { changed(key, prefs().edit().putLong(key, value)); }
    public void put(String key, boolean value) { changed(key, prefs().edit().putBoolean(key, value)); }
    public void put(String key, String value) { changed(key, prefs().edit().putString(key, value)); }
    public void put(String key, String subKey, long value) { put(key + "." + subKey, value); }
    public void put(String key, String subKey, boolean value) { put(key + "." + subKey, value); }

    private void changed(String key, SharedPreferences.Editor editor) {
        editor.commit();
        for (PrefsListener listener : mListeners) {
            listener.onPrefChanged(key);
        }
    }

    /** Stores the value that another preferences file holds under a typed key. */
    public void importPref(String key, SharedPreferences from) {
        Integer type = mTypes.get(key);
        if (type == null || !from.contains(key))
            return;
        if (type == TYPE_INT) put(key, from.getInt(key, 0));
        else if (type == TYPE_LONG) put(key, from.getLong(key, 0L));
        else if (type == TYPE_BOOLEAN) put(key, from.getBoolean(key, false));
        else put(key, from.getString(key, null));
    }

    /** Writes every typed value that this store holds into another preferences file. */
    public void exportPrefs(SharedPreferences to) {
        SharedPreferences.Editor editor = to.edit();
        for (Map.Entry<String, Integer> entry : mTypes.entrySet()) {
            String key = entry.getKey();
            if (!prefs().contains(key))
                continue;
            int type = entry.getValue();
            if (type == TYPE_INT) editor.putInt(key, getInt(key, 0));
            else if (type == TYPE_LONG) editor.putLong(key, getLong(key, 0L));
            else if (type == TYPE_BOOLEAN) editor.putBoolean(key, getBoolean(key, false));
            else editor.putString(key, getString(key, null));
        }
        editor.commit();
    }

    /** A list preference shows its chosen entry as its summary. */
    public void updatePreferenceSummary(Context context, Preference pref, String key) {
        if (pref instanceof ListPreference)
            pref.setSummary(((ListPreference) pref).getEntry());
    }
}
