/*
 * Adapter for EasyPermissions that holds an Activity or Fragment weakly as its host, along with
 * the permissions it asked for and a rationale message. When the granted list contains every
 * requested permission, it runs the granted runnable. On a denial, it passes the requested
 * permissions to checkDeniedPermissionsNeverAskAgain, which may show a dialog that leads to the
 * app settings page.
 */
package com.privenex.antivirus.permission;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.privenex.antivirus.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class PermissionCallbacks implements EasyPermissions.PermissionCallbacks {
    WeakReference<Object> hostPtr;

    String mTag="";
    String [] permissions;
    int requestCode;
    String rationaleMsg;
    Runnable grantedCallback;

    public PermissionCallbacks(Activity activity,
                               String [] permissions, int requestCode,
                               String rationaleMsg, Runnable grantedCallback){
        hostPtr = new WeakReference<>(activity);
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.rationaleMsg = rationaleMsg;
        this.grantedCallback = grantedCallback;

    }

    public PermissionCallbacks(Fragment fragment,
                               String [] permissions, int requestCode,
                               String rationaleMsg, Runnable grantedCallback){
        hostPtr = new WeakReference<>(fragment);
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.rationaleMsg = rationaleMsg;
        this.grantedCallback = grantedCallback;

    }

    public void setTag(String tag){
        mTag = tag;
    }
    public String getTag(){
        return mTag;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Partial grants do nothing: with two permissions requested and only one granted,
        // containsAll fails and the runnable is not run.
        if(perms.containsAll(Arrays.asList(permissions))){
            if(grantedCallback!=null) {
                grantedCallback.run();
            }
        }
    }

    @Override
    public  void onPermissionsDenied(int requestCode, List<String> perms) {
        // Passes every requested permission rather than the denied perms it received, and ignores
        // the boolean result.
        EasyPermissions.checkDeniedPermissionsNeverAskAgain(this,
                rationaleMsg,
                R.string.perm_action_openSettings, R.string.perm_action_cancel,
                Arrays.asList(permissions));
    }

    @Override
    public Object getHost() {
        // Can be null once the host has been garbage collected.
        return hostPtr.get();
    }
}
