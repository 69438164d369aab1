/*
 * Record of one package's scan result, with its signal flags and creation time. isSafe and
 * getState read only hidden and banned, so unknownSource never affects them. getState yields
 * STATE_DANGER or STATE_SAFE and never STATE_WARNING. Neither method updates the public state
 * field.
 */
package com.privenex.antivirus.model;

import com.privenex.antivirus.logic.ScanManager;

public class ThreatInfo {
    public static String TAG = ScanManager.class.getSimpleName();

    public static int STATE_SAFE = 0;
    public static int STATE_WARNING = 1;
    public static int STATE_DANGER = 2;

    public String packageName = "";
    public boolean unknownSource = false;
    public boolean hidden = false;
    public boolean banned = false;
    public long scanTime = 0;

    public int state = STATE_SAFE;

    public ThreatInfo(){
        // scanTime is set when the object is built, so it marks creation rather than the end of a
        // scan.
        scanTime = System.currentTimeMillis();
    }
    public ThreatInfo(String packageName, boolean banned , boolean unknownSource, boolean hidden){

        this.packageName = packageName;
        this.banned = banned;
        this.unknownSource = unknownSource;
        this.hidden = hidden;

        scanTime = System.currentTimeMillis();
    }

    public boolean isSafe(){
        return !hidden && !banned;
    }

    public int getState(){
        if (banned || hidden)
            return STATE_DANGER;

        return STATE_SAFE;
    }
}
