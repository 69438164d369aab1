/*
 * Static helpers for storage and usage-stats permissions. Storage permissions are requested
 * through EasyPermissions with request code 11 and the storage rationale string, and checked
 * through PermissionUtil against the application context. Usage-stats access is read from
 * AppOpsManager. A dialog factory builds a themed prompt whose positive button runs a runnable
 * supplied by the caller.
 */
package com.privenex.antivirus.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.privenex.antivirus.App;
import com.privenex.antivirus.R;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class PermissionManager {
    public static String TAG = PermissionManager.class.getSimpleName();




    /**
     * Read and write are requested and checked as one group, so every call handles both
     * permissions at once.
     */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };


    public static void requestStoragePermissions(Context ctxt, PermissionCallbacks callbacks){
        String msg = ctxt.getResources().getString(R.string.permission_storage_request);
        // This overload supplies the ok and cancel strings. Request code 11 comes back with the
        // result through onRequestPermissionsResult.
        EasyPermissions.requestPermissions(callbacks,
                msg,11,
                STORAGE_PERMISSIONS);
    }


    public static boolean hasStoragePermissionsGranted() {
        return PermissionUtil.hasPermissionsGranted(App.getContext(), STORAGE_PERMISSIONS);
    }


    public static boolean hasUsageStatsPermissionGranted(){
        int mode;
        boolean granted = true;
        // usage stats access only exists from Lollipop on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return true;
        }

        AppOpsManager appOps = (AppOpsManager) App.getContext().getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing when the op check fails.
        mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), App.getContext().getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            // MODE_DEFAULT falls back to the manifest permission check
            granted =  (App.getContext().checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        }
        else if(mode== AppOpsManager.MODE_ALLOWED){
            granted = true;
        }
        else {
            granted = false;
        }

        return granted;
    }




    /**
     * Builds the dialog without showing it, so the caller must call show. There is no negative
     * button, and the callback runs only from the positive button.
     */
    public static AppCompatDialog createRequestPermissionDialog(Activity activity,
                                          @StringRes int messageRes,@StringRes int positiveButton,
                                          Runnable callback){
        // The title and message are loaded from the application context, while the builder itself
        // needs the activity.
        String appName = ResHelper.getResString(App.getContext(), R.string.app_name);
        String message = App.getContext().getString(messageRes);
        // The customDialog theme attribute is resolved from the activity's theme, so the dialog
        // uses the style that theme points to.
        int customDialogRes = ThemeHelper.getResourceId(activity,R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,customDialogRes);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(appName);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.run();
            }
        });

        return builder.create();
    }

}
