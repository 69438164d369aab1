/*
 * String values stored for the theme preference, light or dark.
 */
package com.privenex.antivirus.prefs;

public interface ThemeValues {
    String LIGHT = "light";
    String DARK = "dark";
}
