/*
 * Lets a screen report whether a back press should be allowed to proceed.
 */
package com.privenex.antivirus.utils;

public interface BackNavInterface {

    boolean allowBackPress();
}
