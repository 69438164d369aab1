/*
 * Event that can carry a package name; the no-argument constructor leaves it as the empty string.
 */
package com.privenex.antivirus.events;

public class OnAppUnwhitelistedEvent {

    private String mPackage = "";
    public OnAppUnwhitelistedEvent(){

    }
    public OnAppUnwhitelistedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage(){
        return mPackage;
    }
}
