package com.privenex.antivirus.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.privenex.antivirus.App;
import com.privenex.antivirus.R;

/**
 * Keeps the pro state and tells free users when they reach a pro feature.
 */
public class ProHelper {

    public static void applyProState(boolean upgraded) {
        App.settings().setIsAppUpgraded(upgraded);
    }

    /**
     * Says that the feature needs pro; its upgrade button runs upgradeAction.
     */
    public static void alertProFeatureRestriction(Activity activity, final Runnable upgradeAction) {
        new AlertDialog.Builder(activity)
                .setTitle(getAppTitle(activity))
                .setMessage(R.string.msg_proFeature)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradeAction.run();
                    }
                })
                .setNegativeButton(R.string.tafDialog_cancel, null)
                .show();
    }

    public static String getAppTitle(Context context) {
        return context.getString(App.isPro() ? R.string.app_name_pro : R.string.app_name);
    }
}
