/*
 * Asks ServerManager to recover whenever a broadcast arrives, as long as protection is enabled and
 * ServerManager.hasStartConditions returns true. The action is logged but never checked, so the
 * broadcasts that reach this receiver decide when recovery runs.
 */
package com.privenex.antivirus.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.antivirus.App;
import com.privenex.taflib.helpers.LogHelper;

public class OnUpdateReceiver extends BroadcastReceiver {

    public static String TAG = "OnUpdateReceiver";



    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.log(TAG, "onReceive : " + intent.getAction());

        // Settings are checked first; when protection is disabled, hasStartConditions is not
        // called at all.
        if(App.settings().getProtectionEnabled()  && ServerManager.hasStartConditions())
        {
        recoverService();
        }
    }

    private void recoverService()
    {
        LogHelper.log(TAG, "recoverService");
        ServerManager.recover();
    }


}
