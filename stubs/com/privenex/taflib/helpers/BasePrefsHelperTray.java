/*
 * Stand-in for the maker's helper library (taflib), which no registry serves: the same
 * SharedPreferences store as PrefsHelperAbstract.
 */
package com.privenex.taflib.helpers;

import android.content.Context;

public abstract class BasePrefsHelperTray extends BasePrefsHelper {

    protected BasePrefsHelperTray(Context context) {
        super(context);
    }
}
