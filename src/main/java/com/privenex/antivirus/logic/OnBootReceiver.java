/*
 * Handles broadcasts and, for the boot-completed action, asks ServerManager to recover. Recovery
 * runs only when protection is enabled in settings and ServerManager.hasStartConditions returns
 * true.
 */
package com.privenex.antivirus.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.antivirus.App;
import com.privenex.taflib.helpers.LogHelper;

public class OnBootReceiver extends BroadcastReceiver {

    public static String TAG = "OnBootReceiver";
    private final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    private Context mContext;


    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        LogHelper.log(TAG, "onReceive : " + intent.getAction());

        // Matches the action case-insensitively, so other broadcasts delivered here do nothing.
        if(intent.getAction().equalsIgnoreCase(BOOT_ACTION))
        {
            if(App.settings().getProtectionEnabled()  && ServerManager.hasStartConditions())
            {
                recoverService();
            }

        }

    }

    private void recoverService()
    {
        LogHelper.log(TAG, "recoverService");
        ServerManager.recover();
    }


}
