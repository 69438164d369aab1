/*
 * Stand-in for the maker's helper library (taflib), which no registry serves.
 */
package com.privenex.taflib.helpers;

public class LangHelper {

    /** Sleeps, returning early when interrupted. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
