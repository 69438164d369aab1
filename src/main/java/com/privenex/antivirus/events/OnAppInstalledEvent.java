/*
 * Event object carrying the package name of a newly installed app, set once at construction.
 */
package com.privenex.antivirus.events;

public class OnAppInstalledEvent {
    private String mPackage = "";
    public OnAppInstalledEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage(){
        return mPackage;
    }
}
