/*
 * Hands out process-wide increasing integer ids.
 */
package com.privenex.antivirus.utils;

public class AppUtil {

    static int sIntId=0;
    /**
     * Synchronized so that concurrent callers never get the same value. The first call returns 1,
     * and the count restarts when the process does. After Integer.MAX_VALUE the increment wraps
     * around to negative numbers.
     */
    public static synchronized int nextInt() {
        return ++sIntId;
    }

}
