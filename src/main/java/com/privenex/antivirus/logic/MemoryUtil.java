/*
 * Reports memory figures from the Android ActivityManager and the Java runtime. Megabyte methods
 * divide byte counts by MB_2_BYTES with integer division, and byte methods return the raw values.
 * Each method takes a fresh MemoryInfo snapshot, so derived values that call two methods combine
 * two separate readings.
 */
package com.privenex.antivirus.logic;

import android.app.ActivityManager;
import android.content.Context;

import com.privenex.antivirus.App;

public class MemoryUtil {

    /**
     * 1024*1024 = 1048576 bytes per megabyte; every MB figure here is truncated by this division,
     * so 3,000,000,000 bytes becomes 2861.
     */
    public static int MB_2_BYTES = 1024*1024;

    /**
     * Heap ceiling for this process in MB, for example 268435456 bytes gives 256; this is the VM
     * limit, not device RAM.
     */
    public static int getMaxAllowMemory(){
        int result = (int)(Runtime.getRuntime().maxMemory()/ MB_2_BYTES);
        return result;
    }

    public static long getTotalMemory(){
        Context context = App.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.totalMem / MB_2_BYTES;
    }

    public static long getAvailableMemory(){
        Context context = App.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.availMem / MB_2_BYTES;
    }

    /**
     * Makes two separate system queries, so total and available come from slightly different
     * moments.
     */
    public static long getUsedMemory(){
        return getTotalMemory() - getAvailableMemory();
    }

    public static long getTotalMemoryInBytes(){
        Context context = App.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    /**
     * Unlike getUsedMemory, both values come from one snapshot and are not truncated to whole
     * megabytes.
     */
    public static long getUsedMemoryInBytes(){
        Context context = App.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.totalMem - memInfo.availMem;
    }

    /**
     * Works on truncated MB values: total 4000 and available 1000 give used 3000, and 3000 / 4000
     * * 100 = 75. The float result is cut to an int, so 75.9 reports 75.
     */
    public static int getUsedMemoryPercent(){
        float usedMemory =  getTotalMemory() - getAvailableMemory();
        float percent = usedMemory / getTotalMemory() *100;

        return  (int) percent;
    }

    public static long getAvailableMemoryInBytes(){
        Context context = App.getContext();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }

}
