/*
 * Contract exposing an AdHelper, an Upgrader and a boolean constraint check to its callers.
 */
package com.privenex.antivirus.logic;

import com.privenex.antivirus.ad.AdHelper;
import com.privenex.antivirus.pro.Upgrader;

public interface AppController {
    AdHelper adHelper();
    Upgrader upgrader();
    boolean checkConstraints();

}
