/*
 * Stand-in for the maker's helper library (taflib), which no registry serves.
 */
package com.privenex.taflib.helpers;

import android.content.Context;

public class AppHelper {

    /** This app's version code, or 0 when it cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogHelper.logx(e);
            return 0;
        }
    }
}
