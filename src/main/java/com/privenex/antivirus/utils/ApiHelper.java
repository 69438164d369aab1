/*
 * Reports Android platform-version checks from Build.VERSION.SDK_INT so callers can branch on API
 * level. A preview build is also counted as API 23 or later, detected by reading a build field
 * through reflection.
 */
package com.privenex.antivirus.utils;

import android.os.Build;

import java.lang.reflect.Field;

public class ApiHelper {


    public static boolean appsWatcherNeedsAccessibility() {
        // True on API 21 and every later release.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean appsWatcherMayNeedAccessibility() {
        // True only on API 23 itself, not on releases before or after it.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    public static boolean isFromLollipop() {

        // The threshold is KITKAT_WATCH, so API 20 returns true as well as API 21 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ;

    }

    public static boolean isFromMarshmallow() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return true;
        else
            return isMPreview();
    }
    /**
     * Returns true only on API 22 and above when PREVIEW_SDK_INT reads as a positive number. If
     * the field is missing or cannot be read, the catch blocks fall through and the result is
     * false.
     */
    private static boolean isMPreview() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                //noinspection JavaReflectionMemberAccess
                Field previewSdkIntField = Build.VERSION.class.getField("PREVIEW_SDK_INT");
                // The field is static, so getInt is called with a null receiver.
                int previewSdkInt = previewSdkIntField.getInt(null);
                return  previewSdkInt > 0 ;
            } catch (NoSuchFieldException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            }
        }
        return false;
    }
}
