/*
 * Stand-in for the maker's helper library (taflib), which no registry serves.
 */
package com.privenex.taflib.helpers;

import java.util.Locale;

public class LocaleHelper {

    /** The device's language code, such as "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
