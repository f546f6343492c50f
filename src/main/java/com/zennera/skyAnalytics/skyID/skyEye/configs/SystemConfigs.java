/*
 * Gathers a snapshot of device and runtime facts into a string map: Android Build fields, JVM
 * system properties, a runtime bitness flag from Utils, a debuggable flag derived from the build
 * type, and the file names in the app's native library directory. Each call rebuilds the map from
 * scratch and stores it in a static field before returning it, so the map kept is the one from the
 * latest call.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import android.app.Activity;
import android.os.Build;

import com.zennera.skyAnalytics.skyID.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class SystemConfigs {

    private static Map<String,String> SystemConfigs=new HashMap<>();

    /**
     * This is a static method that shares the class name, not a constructor. The Activity is used
     * only for the native library directory lookup at the end. System.getProperty returns null for
     * an undefined property, and HashMap accepts that null as a value.
     */
    public static Map<String,String> SystemConfigs(Activity callActivityPtr){

        // A fresh map on each call means keys from an earlier snapshot never linger.
        SystemConfigs = new HashMap<>();

        SystemConfigs.put("android.os.Build.MODEL",Build.MODEL);
        SystemConfigs.put("Build.BOARD",Build.BOARD);
        SystemConfigs.put("Build.BOOTLOADER",Build.BOOTLOADER);
        SystemConfigs.put("Build.DEVICE",Build.DEVICE);
        SystemConfigs.put("Build.DISPLAY",Build.DISPLAY);
        SystemConfigs.put("Build.FINGERPRINT",Build.FINGERPRINT);
        SystemConfigs.put("Build.HARDWARE",Build.HARDWARE);
        SystemConfigs.put("Build.ID",Build.ID);
        SystemConfigs.put("Build.MANUFACTURER",Build.MANUFACTURER);
        // Arrays.toString renders each ABI array as "[a, b]", and an empty array as "[]".
        SystemConfigs.put("SUPPORTED_32_BIT_ABIS", Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
        SystemConfigs.put("SUPPORTED_64_BIT_ABIS",Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));
        SystemConfigs.put("Build.SUPPORTED_ABIS",Arrays.toString(Build.SUPPORTED_ABIS));
        SystemConfigs.put("Build.BRAND",Build.BRAND);
        SystemConfigs.put("Build.HOST",Build.HOST);
        // MODEL is stored a second time, so "android.os.Build.MODEL" and "Build.MODEL" hold the
        // same value.
        SystemConfigs.put("Build.MODEL",Build.MODEL);
        SystemConfigs.put("Build.PRODUCT",Build.PRODUCT);
        SystemConfigs.put("Build.TAGS",Build.TAGS);
        SystemConfigs.put("Build.TYPE",Build.TYPE);
        // Build.TIME is a long in milliseconds, and string concatenation turns it into decimal
        // text.
        SystemConfigs.put("Build.TIME",""+Build.TIME);
        SystemConfigs.put("Build.USER",Build.USER);
        SystemConfigs.put("Build.RadioVersion",Build.getRadioVersion());
        SystemConfigs.put("Build.VERSION.CODENAME",Build.VERSION.CODENAME);
        SystemConfigs.put("Build.VERSION.RELEASE",Build.VERSION.RELEASE);
        SystemConfigs.put("Build.VERSION.INCREMENTAL",Build.VERSION.INCREMENTAL);
        SystemConfigs.put("Build.VERSION.SDK_INT",""+Build.VERSION.SDK_INT);
        SystemConfigs.put("os.version", System.getProperty("os.version"));
        SystemConfigs.put("os.arch", System.getProperty("os.arch"));
        SystemConfigs.put("java.library.path", System.getProperty("java.library.path"));

        SystemConfigs.put("java.specification.version", System.getProperty("java.specification.version"));
        SystemConfigs.put("java.specification.vendor", System.getProperty("java.specification.vendor"));
        SystemConfigs.put("java.specification.name", System.getProperty("java.specification.name"));
        SystemConfigs.put("java.vm.version", System.getProperty("java.vm.version"));
        SystemConfigs.put("java.vm.vendor", System.getProperty("java.vm.vendor"));
        SystemConfigs.put("java.vm.name", System.getProperty("java.vm.name"));
        SystemConfigs.put("java.vm.specification.version", System.getProperty("java.vm.specification.version"));
        SystemConfigs.put("java.vm.specification.vendor", System.getProperty("java.vm.specification.vendor"));
        SystemConfigs.put("java.vm.specification.name", System.getProperty("java.vm.specification.name"));

        SystemConfigs.put("isRunTime64Bit", ""+ Utils.is64Bit());

        SystemConfigs.put("Build.VERSION.SDK", ""+Build.VERSION.SDK);
        // This is true only for the "eng" and "userdebug" build types, so TYPE "user" yields
        // "false".
        SystemConfigs.put("Build.IS_DEBUGGABLE", ""+(Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug")));

        // File.list returns bare names, not paths. If the directory cannot be listed it returns
        // null, and Arrays.toString then gives "null".
        SystemConfigs.put("nativeLibs", ""+ Arrays.toString(new File(callActivityPtr.getApplicationInfo().nativeLibraryDir).list()));

        return SystemConfigs;

    }

}
