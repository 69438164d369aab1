/*
 * Checks and requests Android runtime permissions and supplies two dialog fragments for the
 * permission flow. hasPermissionsGranted and shouldShowRequestPermissionRationale tell the caller
 * whether a request or an explanation is needed. PermissionRationaleDialog shows the explanation
 * and, on OK, asks for the permissions through the host activity. ErrorDialog shows a message and
 * ends the activity. Both dialogs keep their inputs in the fragment arguments bundle, so a
 * fragment rebuilt by the framework after a configuration change still has them.
 */
package com.privenex.antivirus.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class PermissionUtil {

    /**
     * Returns true as soon as any one permission needs a rationale, so one such permission is
     * enough; an empty array returns false.
     */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment,
                                                               String[] permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }


    public static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Below API 23 (M) the loop is skipped and the result is always true, because those versions
     * grant permissions at install time. From M on, the first permission not granted returns
     * false, and an empty array returns true.
     */
    public static boolean hasPermissionsGranted(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";
        public static String TAG = "ErrorDialog";


        /**
         * The message travels in the arguments bundle rather than a field, because the framework
         * recreates fragments with the no-argument constructor and restores only the arguments.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Captured once, so the OK listener finishes the activity that was current when the
            // dialog was built.
            final FragmentActivity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new FinishActivityListener(activity))
                    .create();
        }

        class FinishActivityListener implements DialogInterface.OnClickListener {
            final Activity activity;

            FinishActivityListener(Activity activity) {
                this.activity = activity;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        }

    }


    public static class PermissionRationaleDialog extends DialogFragment {
        static String KEY_PERMISSIONS = "keyPermissions";
        static String KEY_REQUEST_CODE = "keyRequestCode";
        static String KEY_MSG = "keyMsg";
        static String KEY_FINISH = "keyFinish";


        /**
         * Packs the permissions, request code, message and finish flag into the arguments;
         * onCreateDialog reads them back each time the dialog is built.
         */
        public static PermissionRationaleDialog newInstance(String[] permissions, int code,
                                                            String msg, boolean finish) {
            Bundle extras = new Bundle();
            extras.putStringArray(KEY_PERMISSIONS, permissions);
            extras.putInt(KEY_REQUEST_CODE, code);
            extras.putString(KEY_MSG, msg);
            extras.putBoolean(KEY_FINISH, finish);
            PermissionRationaleDialog fragment = new PermissionRationaleDialog();
            fragment.setArguments(extras);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] permissions = getArguments().getStringArray(KEY_PERMISSIONS);
            int code = getArguments().getInt(KEY_REQUEST_CODE);
            // OK asks for the permissions again; Cancel goes to FinishOnClickListener, which ends
            // the activity only when the finish flag was true.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(KEY_MSG))
                    .setPositiveButton(android.R.string.ok,
                            new RequestPermissionsListener(permissions, code))
                    .setNegativeButton(android.R.string.cancel,
                            new FinishOnClickListener(getArguments().getBoolean(KEY_FINISH)))
                    .create();
        }

        class RequestPermissionsListener implements DialogInterface.OnClickListener {
            final String[] permissions;
            final int requestCode;

            RequestPermissionsListener(String[] permissions, int requestCode) {
                this.permissions = permissions;
                this.requestCode = requestCode;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asked through the host activity, so the result goes to its
                // onRequestPermissionsResult and not to this dialog, which closes on the click.
                ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
            }
        }

        class FinishOnClickListener implements DialogInterface.OnClickListener {
            final boolean finish;

            FinishOnClickListener(boolean finish) {
                this.finish = finish;
            }

            /**
             * Looks up the activity at click time rather than keeping a reference to it.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    getActivity().finish();
                }
            }
        }

    }


}
