package com.privenex.antivirus.utils;

/**
 * Takes the current and previous version codes; the method body performs no work.
 */
public class UpdateUtil {

    public static void runUpdates(int versionCode, int lastVersionCode){
    }
}
