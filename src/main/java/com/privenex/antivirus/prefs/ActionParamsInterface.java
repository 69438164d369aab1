/*
 * Implemented by a class that exposes its ActionParamsDialog listener list to callers.
 */
package com.privenex.antivirus.prefs;

public interface ActionParamsInterface {
    ActionParamsDialog listeners();
}
