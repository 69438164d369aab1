/*
 * Stand-in for the maker's helper library (taflib), which no registry serves: the members this
 * app calls, written from their callers.
 */
package com.privenex.taflib;

public class Gtaf {

    /** Debug logging is on. */
    public static boolean isDebug() {
        return true;
    }
}
