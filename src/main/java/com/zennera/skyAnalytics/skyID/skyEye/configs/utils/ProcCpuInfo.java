package com.zennera.skyAnalytics.skyID.skyEye.configs.utils;

import java.io.BufferedReader;
import java.io.FileReader;

public abstract class ProcCpuInfo {

    /**
     * Reads /proc/cpuinfo and reports a 64-bit ARM CPU ("AArch64"). A missing or unreadable file
     * gives false.
     */
    public static boolean isCpu64() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().contains("aarch64")) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
