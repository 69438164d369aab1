/*
 * Default theme and sort order, taken from ThemeValues and SortValues.
 */
package com.privenex.antivirus.prefs;

public interface DefaultPrefs {


    String THEME = ThemeValues.LIGHT;
    String SORT_TYPE = SortValues.BY_DATE_DESC;

}
