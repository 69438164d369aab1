/*
 * Decides which ad features are shown, based on App.isPro().
 */
package com.privenex.antivirus.utils;

import com.privenex.antivirus.App;

public class FeatureUtil {

    /**
     * Pro users get no ads; everyone else does.
     */
    public static boolean hasAds(){
        if (App.isPro()){
            return false;
        }

        return true;
    }

    public static boolean hasFooterAd(){

        // Returns true whatever the pro status.
        return true;

    }

}
