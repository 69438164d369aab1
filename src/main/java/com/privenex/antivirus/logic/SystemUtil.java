/*
 * Queries PackageManager about installed packages: whether one is enabled, a system app or
 * stopped, and lists of enabled user apps or launchable system apps. Every lookup catches and logs
 * failures, so an unknown package yields a fixed default rather than an exception.
 */
package com.privenex.antivirus.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.privenex.antivirus.App;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class SystemUtil {
    public static String TAG = "SystemUtil";
    public static boolean isAppEnabled(String pkg){
        PackageManager pm = App.getContext().getPackageManager();
        boolean enabled = false;
        try
        {
            // An unknown package throws NameNotFoundException, caught below, so it reports false.
            enabled = pm.getApplicationInfo(pkg, 0).enabled;
        }
        catch (Exception e){
            LogHelper.logx(e);
        }

        return enabled;
    }

    public static boolean isSystemApp(String pkg ){
        PackageManager pm = App.getContext().getPackageManager();
        boolean isSystem = false;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            // An updated system app carries FLAG_UPDATED_SYSTEM_APP and still counts as system
            // here.
            isSystem = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return isSystem;
    }

    public static boolean isAppStopped(String pkg ){
        PackageManager pm = App.getContext().getPackageManager();
        // Defaults to true, so a package that cannot be looked up is reported as stopped.
        boolean stopped = true;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            stopped = ((appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0);

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return stopped;
    }


    public static List<String> getUserApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        List<String> toRet = new ArrayList<>();

        // Each package is checked inside its own try, so one failed lookup skips only that
        // package.
        for (PackageInfo pi : packageInfoList) {
            try {
                // Skips null or empty names and this app's own package.
                if(pi.packageName==null || pi.packageName.isEmpty() || context.getPackageName().equals(pi.packageName))
                    continue;

                ApplicationInfo appInfo = pm.getApplicationInfo(pi.packageName, 0);
                if(!appInfo.enabled)
                    continue;

                boolean isSystem = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
                // Only enabled apps with neither system flag are kept.
                if(!isSystem)
                    toRet.add(pi.packageName);
            }
            catch (Exception e){
                LogHelper.logx(e);
            }
        }
        return toRet;
    }

    public static List<String> getSystemApps(Context context){
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        List<String> toRet = new ArrayList<>();

        for (PackageInfo pi : packageInfoList) {
            try {
                if(pi.packageName==null || pi.packageName.isEmpty() || context.getPackageName().equals(pi.packageName))
                    continue;

                // Unlike getUserApps, system apps are kept only when they have a launcher entry,
                // so system components with no launcher activity are left out.
                if(context.getPackageManager().getLaunchIntentForPackage(pi.packageName)==null)
                    continue;

                ApplicationInfo appInfo = pm.getApplicationInfo(pi.packageName, 0);
                if(!appInfo.enabled)
                    continue;

                boolean isSystem = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
                if(isSystem){
                    toRet.add(pi.packageName);
                }

            }
            catch (Exception e){
                LogHelper.logx(e);
            }
        }
        return toRet;
    }


}
