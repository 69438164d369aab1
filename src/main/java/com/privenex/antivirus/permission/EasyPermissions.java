package com.privenex.antivirus.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.privenex.antivirus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that route runtime permission requests through the Activity or Fragment host
 * returned by PermissionCallbacks.getHost.
 */
public class EasyPermissions {
    private static final String TAG = "EasyPermissions";

    /**
     * Interface for objects that receive permission callbacks.
     */
    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);
        void onPermissionsDenied(int requestCode, List<String> perms);

        /**
         * Must return an Activity or Fragment; any other host, including null, makes the request
         * methods throw IllegalArgumentException.
         */
        Object getHost();
    }



    /**
     * Checks whether all the given permissions are granted.
     *
     * @param context
     * @param perms
     * @return true if every permission is granted
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(TAG, "hasPermissions: API version < M, returning true by default");

            // If we are runing lesser than Marshmallow the permission is granted during installation
            return true;
        }

        // Stops at the first missing permission; an empty perms list returns true.
        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }

        return true;
    }


    public static void requestPermissions(PermissionCallbacks permCallback, final String rationale,
                                          final int requestCode, final String... perms) {
        // Uses the shared OK and Cancel strings for the rationale dialog buttons.
        requestPermissions(permCallback, rationale, R.string.tafDialog_ok, R.string.tafDialog_cancel, requestCode, perms);
    }

    /**
     * Requests the permissions that are not granted yet, showing the rationale dialog first if needed.
     *
     * @param callbacks
     * @param rationaleMsg
     * @param requestCode
     * @param perms
     */
    public static void requestPermissions(final PermissionCallbacks callbacks, final String rationaleMsg,
                                          @StringRes final int positiveButton, @StringRes final int negativeButton,
                                          final int requestCode, final String... perms) {
        // A null host, for example a collected weak reference, fails the suitability check and
        // throws before anything else runs.
        final Object host = callbacks.getHost();

        // Check that the host is an Activity or a Fragment
        EasyPermissions.checkCallingObjectSuitability(host);

        // A Fragment not attached to an activity yields null here, and the request is silently
        // dropped.
        Activity activity = getActivity(host);
        // We have nothing to request if activity is null
        if (activity == null) {
            return;
        }

        // Filter out granted permissions
        final List<String> permissions = new ArrayList<>();
        // Checked against the application context; only permissions not yet granted go into the
        // request.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), perm)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(perm);
            }
        }

        // Request permissions if necessary

        if (permissions.isEmpty()) {
            return;
        }

        final String[] permsToRequest = permissions.toArray(new String[0]);

        // Check if we need to show the rationale dialog before requesting
        boolean shouldShowRationale = false;
        // One permission that needs a rationale is enough to show the dialog for the whole batch.
        for (String perm : permsToRequest) {
            if (shouldShowRequestPermissionRationale(host, perm)) {
                shouldShowRationale = true;
                break;
            }
        }

        if (shouldShowRationale) {
            // Use the AlertDialog of the activity, not the provided Context
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleMsg)
                    .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executePermissionsRequest(host, permsToRequest, requestCode);
                        }
                    })
                    .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reports every still-missing permission as denied, without
                            // asking the system.
                            callbacks.onPermissionsDenied(requestCode, permissions);
                       }
                    })
                    .create()
                    .show();
        } else {
            // Request permissions
            executePermissionsRequest(host, permsToRequest, requestCode);
        }
    }

    /**
     * Handles the result of a permission request and reports granted and denied
     * permissions to the callbacks.
     *
     * @param requestCode  requestCode argument to permission result callback.
     * @param permissions  permissions argument to permission result callback.
     * @param grantResults grantResults argument to permission result callback.
     * @param callbacks    object receiving permission result callback.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  EasyPermissions.PermissionCallbacks callbacks) {
        // Throws if the host is gone or unsuitable, before any callback runs.
        EasyPermissions.checkCallingObjectSuitability(callbacks.getHost());

        // Make a collection of granted and denied permissions from the request.
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        // permissions and grantResults are read in parallel by index. Empty arrays report nothing
        // to either callback.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        // Report granted permissions, if any.
        if (!granted.isEmpty()) {
            // Granted is reported before denied, so a mixed result calls both callbacks in that
            // order.
            callbacks.onPermissionsGranted(requestCode, granted);
        }

        // Report denied permissions, if any.
        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    /**
     * Check if at least one permission in the list of denied permissions has been permanently
     * denied (user clicked "Never ask again"), and if so offer to open the app settings.
     *
     * @param deniedPermissions the denied permissions list
     * @return true if a permission has been permanently denied.
     */
    public static boolean checkDeniedPermissionsNeverAskAgain(final PermissionCallbacks callbacks, final String rationaleMsg,
                                                              @StringRes int positiveButton, @StringRes int negativeButton,
                                                              List<String> deniedPermissions) {
        boolean shouldShowRationale;
        Object host = callbacks.getHost();
        // Only the first permission with no rationale to show triggers the dialog; the method
        // returns right after, so at most one dialog appears.
        for (String permission : deniedPermissions) {
            shouldShowRationale = shouldShowRequestPermissionRationale(host, permission);
            if (!shouldShowRationale) {
                final Activity activity = getActivity(host);
                // Reports a permanent denial without showing any dialog when the host has no
                // activity.
                if(activity==null){
                    return true;
                }

                new AlertDialog.Builder(activity)
                        .setMessage(rationaleMsg)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Targets this app's own details screen in system settings, where
                                // the user can change its permissions.
                                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(intent);

                            }
                        })
                        .setNegativeButton(negativeButton, null)
                        .create()
                        .show();

                return true;
            }
        }

        // Also returned for an empty list.
        return false;
    }

    /**
     * Asks the host whether the rationale for the permission should be shown.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean shouldShowRequestPermissionRationale(Object object, String perm) {
        if (object instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) object, perm);
        } else if (object instanceof Fragment) {
            return ((Fragment) object).shouldShowRequestPermissionRationale(perm);
        } else if (object instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) object).shouldShowRequestPermissionRationale(perm);
        } else {
            // Any other host reports that no rationale is needed.
            return false;
        }
    }

    /**
     * Requests the permissions through the host.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void executePermissionsRequest(Object object, String[] perms, int requestCode) {
        // Throws before requesting if the host is not an Activity or Fragment.
        checkCallingObjectSuitability(object);

        if (object instanceof Activity) {
            // The result arrives in the host's onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions((Activity) object, perms, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).requestPermissions(perms, requestCode);
        } else if (object instanceof androidx.fragment.app.Fragment) {
            ((androidx.fragment.app.Fragment) object).requestPermissions(perms, requestCode);
        }
    }

    /**
     * Tries to find an {@link Activity} from a given {@link Object}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Activity getActivity(Object object) {
        // Returns null for unsupported hosts and for fragments not attached to an activity.
        if (object instanceof Activity) {
            return ((Activity) object);
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        } else if (object instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) object).getActivity();
        } else {
            return null;
        }
    }

    /**
     * Validate that the calling object is an Activity or a Fragment.
     *
     * @param object the object calling the permission APIs
     */
    private static void checkCallingObjectSuitability(Object object) {
        // Make sure Object is an Activity or Fragment
        boolean isActivity = object instanceof Activity;
        boolean isSupportFragment = object instanceof Fragment;
        boolean isAppFragment = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isAppFragment = object instanceof androidx.fragment.app.Fragment;
        }

        // Accepts only an Activity or Fragment; a null object matches none of the checks and is
        // rejected.
        if (!(isSupportFragment || isActivity || (isAppFragment))) {
            if (isAppFragment) {
                throw new IllegalArgumentException(
                        "Target SDK needs to be greater than 23 if caller is androidx.fragment.app.Fragment");

            } else {
                throw new IllegalArgumentException(
                        "Caller must be an Activity or a Fragment.");
            }
        }
    }
}
