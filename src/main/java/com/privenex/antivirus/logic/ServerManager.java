/*
 * Static entry points that ask Server to activate, deactivate or recover by starting it with the
 * matching action; the work itself happens later on the service's background thread. isActivated
 * answers from the stored protection flag.
 */
package com.privenex.antivirus.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.antivirus.App;

public class ServerManager {
    private static String TAG = "ServerManager";


    public static void recover(){
        if(hasStartConditions()) {
            Intent intent = new Intent(App.getContext(), Server.class);
            intent.setAction(Server.ACTION_RECOVER);
            startService(App.getContext(), intent);
        }
    }

    /**
     * Returns true once the request is sent, before the service has acted; it also clears the
     * ignore-protection setting.
     */
    public static boolean activate() {
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_ACTIVATE);
        startService(App.getContext(), intent);

        App.settings().setIgnoreProtection(false);
        return true;
    }

    public static void deactivate() {

        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_DEACTIVATE);
        startService(App.getContext(), intent);
    }

    public static boolean isActivated() {
        // Since hasStartConditions returns true, this branch is never taken and the result is just
        // the stored flag.
        if(!hasStartConditions() && App.settings().getProtectionEnabled()) {
            deactivate();
            App.settings().setProtectionEnabled(false);
        }
        return App.settings().getProtectionEnabled();
    }



    public static void startService(Context context, Intent intent){
        // From API 26 a service started from the background must go through
        // startForegroundService, which Server answers by calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static boolean hasStartConditions(){
        return true;
    }
}
