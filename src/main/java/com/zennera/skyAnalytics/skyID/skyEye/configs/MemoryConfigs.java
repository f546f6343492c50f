/*
 * Reports RAM and internal storage figures as strings in a map, with sizes in units of 2^20 bytes
 * labelled "Mo". MemoryConfigs(Activity) replaces the static map, then RAMConfigs and
 * StorageConfigs write their keys into that field, so the reset must come before them. Storage
 * figures come from StatFs on the data directory, and the low-storage flag from the sticky
 * broadcast state.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class MemoryConfigs {

    private static Map<String, String> MemoryConfigs = new HashMap<>();

    public static Map<String, String> MemoryConfigs(Activity activity) {

        MemoryConfigs = new HashMap<>();

        RAMConfigs(activity);

        StorageConfigs(activity);

        return MemoryConfigs;
    }


    private static void RAMConfigs(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // Dividing by 1048576 (2^20) converts bytes; a totalMem of 3221225472 gives 3072.
        long totalMemory = memoryInfo.totalMem / 1048576L;
        long availableMemory = memoryInfo.availMem / 1048576L;

        MemoryConfigs.put("RAMTotal", totalMemory + " Mo");
        MemoryConfigs.put("RAMAvailable", availableMemory + " Mo");
    }


    private static void StorageConfigs(Activity activity) {
        // Determine whether device has low storage or not.
        Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
        // Registering with a null receiver only returns the current sticky intent for the filter,
        // so non-null means the low-storage broadcast is currently in effect.
        boolean isDeviceLowStorage = (intent != null);

        MemoryConfigs.put("hasLowStorage", isDeviceLowStorage + "");


        long totalSIZE = getTotalInternalMemorySize();
        long availableSIZE = getAvailableInternalMemorySize();

        MemoryConfigs.put("InternalMemoryTotal", totalSIZE + " Mo");
        MemoryConfigs.put("InternalMemoryAvailable", availableSIZE + " Mo");
    }


    private static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Multiplied as longs before dividing: 25000000 blocks of 4096 bytes are 102400000000
        // bytes, which gives 97656.
        return (availableBlocks * blockSize) / 1048576L;
    }

    private static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return (totalBlocks * blockSize) / 1048576L;
    }

}
