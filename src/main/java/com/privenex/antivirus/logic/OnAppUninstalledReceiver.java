/*
 * Receives package broadcasts and posts an OnAppUninstalledEvent to the default EventBus. Unlike
 * the install receiver, it passes no package name and does not check EXTRA_REPLACING, so any
 * delivered intent with data posts the event.
 */
package com.privenex.antivirus.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.antivirus.events.OnAppUninstalledEvent;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

public class OnAppUninstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.log("OnUninstallAppReceiver", "onReceive");

        if(intent !=null && intent.getData()!=null){
            EventBus.getDefault().post(new OnAppUninstalledEvent());
        }
    }
}
