/*
 * Holds only a log tag string taken from the class name.
 */
package com.privenex.antivirus.logic;

public class ScanUtil {
    public static String TAG = ScanUtil.class.getSimpleName();
}
