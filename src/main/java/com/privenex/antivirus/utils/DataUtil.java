/*
 * Builds fixed lists of app package names. The keyboard list holds input-method packages, and a
 * new list is created on every call.
 */
package com.privenex.antivirus.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {


    public static void loadInitialExcludedApps(Context context) {
        List<String> excludedApps = new ArrayList<>();
    }




    /**
     * Returns a fresh mutable ArrayList of 11 package names. Callers may change it without
     * affecting later calls.
     */
    private static List<String> keyboardApps(){

        List<String> excludedApps = new ArrayList<>();

        excludedApps.add("com.syntellia.fleksy.keyboard");
        excludedApps.add("com.google.android.inputmethod.latin");
        excludedApps.add("com.cootek.smartinputv5");
        excludedApps.add("com.touchtype.swiftkey");
        excludedApps.add("com.nuance.swype.dtc");
        excludedApps.add("com.jb.gokeyboard");
        excludedApps.add("com.nuance.swype.trial");
        excludedApps.add("com.nuance.swype");
        excludedApps.add("com.touchtype.swiftkey.beta");
        excludedApps.add("com.qisiemoji.inputmethod");
        excludedApps.add("com.pinssible.fancykey");

        return excludedApps;
    }

}
