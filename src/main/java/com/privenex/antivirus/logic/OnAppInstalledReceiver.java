/*
 * Receives package broadcasts and posts an OnAppInstalledEvent to the default EventBus with the
 * new package's name. It skips intents that are null, that have no data, or that are marked as
 * replacing an existing package.
 */
package com.privenex.antivirus.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.antivirus.events.OnAppInstalledEvent;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

public class OnAppInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.log("OnInstallAppReceiver", "onReceive");

        // to make sure the package was installed for the first time
        if(intent !=null && intent.getData()!=null &&  !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){

            // For data "package:com.example" the scheme-specific part is "com.example".
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            EventBus.getDefault().post(new OnAppInstalledEvent(packageName));
        }
    }
}
