/*
 * Builds themed alert dialogs: alertImportant asks for confirmation from the calling thread, while
 * alertError posts to the activity's UI thread and gives up when there is no activity or it is
 * finishing.
 */
package com.privenex.antivirus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.privenex.antivirus.R;
import com.privenex.antivirus.utils.UiUtil;

/**
 * Message dialogs. Errors may be raised from any thread; they are shown on the UI thread.
 */
public class MsgDialog {

    /**
     * Shows at once, so call it on the UI thread. onOk runs only for OK; cancel just closes the
     * dialog.
     */
    public static void alertImportant(Context context, String title, String msg, final Runnable onOk) {
        new AlertDialog.Builder(context, UiUtil.getDialogTheme(context))
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.tafDialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk.run();
                    }
                })
                .setNegativeButton(R.string.tafDialog_cancel, null)
                .show();
    }

    public static void alertError(Activity activity, String msg) {
        // Same as the three-argument form with nothing run on dismiss.
        alertError(activity, msg, null);
    }

    /**
     * onDismiss runs however the dialog is closed. Nothing shows once the activity is gone.
     */
    public static void alertError(final Activity activity, final String msg, final Runnable onDismiss) {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted runnable runs, since the activity may finish between the
                // call and then.
                if (activity.isFinishing())
                    return;
                new AlertDialog.Builder(activity, UiUtil.getDialogTheme(activity))
                        .setMessage(msg)
                        .setPositiveButton(R.string.tafDialog_ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissal covers OK, back and a tap outside, so onDismiss runs
                                // for each way of closing.
                                if (onDismiss != null)
                                    onDismiss.run();
                            }
                        })
                        .show();
            }
        });
    }
}
