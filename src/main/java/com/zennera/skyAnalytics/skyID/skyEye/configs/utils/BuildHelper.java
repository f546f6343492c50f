/*
 * Reports a 64-bit CPU only when the primary ABI string contains "arm64", so other 64-bit ABIs
 * report false.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs.utils;

import android.os.Build;

public abstract class BuildHelper {
    private static final String TAG = BuildHelper.class.getSimpleName();

    public static boolean isCpu64() {
        return Build.CPU_ABI.contains("arm64");

    }
}
