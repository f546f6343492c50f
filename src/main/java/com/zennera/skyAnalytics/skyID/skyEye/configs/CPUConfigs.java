/*
 * Gathers CPU facts from sysfs, /proc/cpuinfo, the system libc ELF header, Android system
 * properties and the JVM, and returns them as a string map. CPUConfigs(Activity) is the entry
 * point: it calls each probe in turn and stores the result as text under a fixed key. getArchType
 * tries three sources in order and stops at the first that reports 64-bit. The per-core frequency
 * and online readers each call getNumCpuCores first and then read one sysfs file per core index,
 * so they share its count and its -1 failure value. No state is kept between calls.
 */
package com.zennera.skyAnalytics.skyID.skyEye.configs;

import android.app.Activity;

import com.zennera.skyAnalytics.skyID.skyEye.configs.utils.BuildHelper;
import com.zennera.skyAnalytics.skyID.skyEye.configs.utils.ProcCpuInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class CPUConfigs {

    private static final String TAG = CPUConfigs.class.getSimpleName();

    /**
     * Builds a fresh map on each call. Each probe sits in its own try block, so a probe that
     * throws leaves its key out while the others still get filled. Values become text by string
     * concatenation, so lists appear in List.toString form.
     */
    public static Map<String, String> CPUConfigs(Activity activity) {

        // An instance is needed only because getArchType and its helpers are instance methods; the
        // other probes are static.
        CPUConfigs cpuConfigs = new CPUConfigs();

        Map<String, String> cpuConfigMap = new HashMap<>();

        try {
            // Stored as "64" or "32", the result of the first 64-bit check that succeeds.
            cpuConfigMap.put("ArchType", cpuConfigs.getArchType() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cpuConfigMap.put("isCpu64", isCpu64() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Holds -1 when the sysfs CPU directory cannot be listed.
            cpuConfigMap.put("CoreNumber", getNumCpuCores() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cpuConfigMap.put("AvailableProcessors", availableProcessors() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The unit is appended once after the whole list, for example "[1804, 1804, 2419]
            // MHz"; -1 marks a core whose frequency file is absent.
            cpuConfigMap.put("getCPUsMaxFreq", getCPUsMaxFreq() + " MHz");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cpuConfigMap.put("getCPUsMinFreq", getCPUsMinFreq() + " MHz");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cpuConfigMap.put("getCPUsCurFreq", getCPUsCurFreq() + " MHz");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Printed as a list such as "[true, true, false]", one entry per core index read.
            cpuConfigMap.put("getCPUsOnlineStatus", getCPUsOnlineStatus() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cpuConfigMap;

    }

    /**
     * 获取CPU架构，32bit 或 64bit
     *
     * @return 32bit 64bit
     */
    public String getArchType() {
        // 64-bit ABI list reported by the system properties
        if (getSystemProperty("ro.product.cpu.abilist64", "").length() > 0) {
            // Any non-empty value counts as 64-bit; a missing property or a reflection failure
            // yields an empty string and falls through to the next check.
            return "64";
        }

        // first line of /proc/cpuinfo
        if (isCPUInfo64()) {
            return "64";
        }

        // ELF class of the system libc
        if (isLibc64()) {
            return "64";
        }

        // Reached only when the property, the first line of /proc/cpuinfo and both libc headers
        // all fail to show 64-bit.
        return "32";
    }

    private String getSystemProperty(String name, String def) {
        try {
            // Read through reflection because android.os.SystemProperties is not part of the
            // public SDK; any failure (class or method not found, access denied, invocation error)
            // is swallowed and def is returned.
            Class spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", new Class[]{String.class, String.class});
            // get is a static method, so the receiver passed to invoke is ignored.
            return (String) method.invoke(spClz, new Object[]{name, ""});
        } catch (Exception localException) {
        }
        return def;
    }


    /**
     * Checks the first line of /proc/cpuinfo for an arch64 marker.
     *
     * @return true when platform for 64bit
     */
    public boolean isCPUInfo64() {
        // Only the first line of this file is examined.
        final File file = new File("/proc/cpuinfo");
        if (file.exists()) {
            BufferedReader bufferedReader = null;
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(is), 512);

                String line = bufferedReader.readLine();
                if (line != null && line.length() > 0) {
                    // Lowercasing with Locale.US keeps the match independent of the device locale,
                    // so "AArch64 Processor rev 4" becomes "aarch64 processor rev 4" and contains
                    // "arch64".
                    if (line.toLowerCase(Locale.US).contains("arch64")) {
                        return true;
                    }
                }
                // The finally block still closes both streams before this value is returned.
                return false;
            } catch (Throwable t) {
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached when the file is missing or reading throws, since the catch above swallows every
        // Throwable.
        return false;
    }


    /**
     * Checks the ELF class of the system libc.
     *
     * @return true when platform for 64bit
     */
    public boolean isLibc64() {
        // The 32-bit library path is checked first; a 64-bit ELF class in either file is enough.
        File file = new File("/system/lib/libc.so");
        if (file.exists()) {
            byte[] bytes = readELFHeadrIndentArray(file);
            // null means the 16-byte header could not be read in full. In the ELF standard, byte 4
            // of the identification is 2 for ELFCLASS64 and 1 for ELFCLASS32.
            if (bytes != null) {
                //value: ELF magic: EI_CLASS
                if (bytes[4] == (byte) 0x02) {
                    return true;
                }
            }
        }

        // Consulted only when /system/lib/libc.so is absent, unreadable or 32-bit.
        file = new File("/system/lib64/libc.so");
        if (file.exists()) {
            byte[] bytes = readELFHeadrIndentArray(file);
            if (bytes != null) {
                if (bytes[4] == (byte) 0x02) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * read ELF Headr Indent info array
     *
     * @param file
     * @return null when read failure
     */
    private byte[] readELFHeadrIndentArray(File file) {
        byte[] bytes = null;
        if (file != null && file.exists()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                // 16 bytes is the size of the ELF identification block (e_ident) at the start of
                // the file.
                bytes = new byte[16];
                // A single read is used, so any read returning fewer than 16 bytes, including on a
                // file shorter than 16 bytes, yields null.
                if (fileInputStream.read(bytes, 0, 16) != 16) {
                    bytes = null;
                }
            } catch (Throwable e) {
                bytes = null;
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bytes;
    }

    /**
     * 判断是不是64位CPU
     *
     * @return
     */
    public static boolean isCpu64() {
        // True when either helper reports 64-bit; ProcCpuInfo is consulted only when BuildHelper
        // returns false.
        return BuildHelper.isCpu64() || ProcCpuInfo.isCpu64();
    }

    /**
     * 获取CPU的核数  - each Core have it's sys/cpu
     *
     * @return
     */

    public static int getNumCpuCores() {
        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a number
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception ex) {
            // File.listFiles returns null when the directory cannot be read, and the length access
            // then throws; this catch turns that into the -1 result.
            ex.printStackTrace();
        }

        return -1;

    }


    /**
     * 获取可用的处理器核数  - offer by JVM
     *
     * @return
     */
    public static int availableProcessors() {
        // Counts processors the JVM can use at this moment, so it can differ from getNumCpuCores,
        // which counts sysfs cpuN entries whatever their state.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 获取各个CPU当前频率   - get cur freq of each core
     *
     * @return
     */
    public static List<Long> getCPUsCurFreq() {
        List<Long> result = new ArrayList<>();
        // A count of -1 skips the loop and returns an empty list; otherwise one file per index 0
        // to coreCount-1 is read.
        int coreCount = getNumCpuCores();

        BufferedReader bufferedReader = null;
        try {
            for (int i = 0; i < coreCount; i++) {
                String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
                File file = new File(path);
                if (file.exists()) {
                    bufferedReader = new BufferedReader(new FileReader(path));

                    String freq = bufferedReader.readLine();

                    // An empty file adds no entry for that core.
                    if (freq != null) {
                        // sysfs reports kHz; integer division gives MHz, e.g. 1804800 becomes
                        // 1804.
                        result.add(Long.parseLong(freq) / 1000);
                    }
                    bufferedReader.close();
                } else {
                    // -1 keeps a slot for a core that has no cpufreq file.
                    result.add(-1L);
                }
            }
        } catch (Exception e) {
            // A non-numeric line stops the loop here, and the values gathered so far are returned.
            e.printStackTrace();
        } finally {
            // Closes a reader left open when an exception interrupted a core; closing one already
            // closed has no effect.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 获取各个CPU的最大频率   - get max freq of each core
     *
     * @return
     */
    public static List<Long> getCPUsMaxFreq() {
        List<Long> result = new ArrayList<>();
        int coreCount = getNumCpuCores();

        BufferedReader bufferedReader = null;
        try {
            for (int i = 0; i < coreCount; i++) {
                // Same loop as getCPUsCurFreq, but reads cpuinfo_max_freq, the hardware maximum,
                // instead of the current scaling frequency.
                String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                File file = new File(path);
                if (file.exists()) {
                    bufferedReader = new BufferedReader(new FileReader(path));


                    String freq = bufferedReader.readLine();

                    if (freq != null) {
                        result.add(Long.parseLong(freq) / 1000);
                    }
                    bufferedReader.close();
                } else {
                    result.add(-1L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 获取各个CPU的最小频率   - get min freq of each core
     *
     * @return
     */

    public static List<Long> getCPUsMinFreq() {
        List<Long> result = new ArrayList<>();
        int coreCount = getNumCpuCores();

        BufferedReader bufferedReader = null;
        try {
            for (int i = 0; i < coreCount; i++) {
                // Same loop again over cpuinfo_min_freq, the hardware minimum.
                String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_min_freq";
                File file = new File(path);
                if (file.exists()) {
                    bufferedReader = new BufferedReader(new FileReader(path));


                    String freq = bufferedReader.readLine();

                    if (freq != null) {
                        result.add(Long.parseLong(freq) / 1000);
                    }
                    bufferedReader.close();
                } else {
                    result.add(-1L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 获取各个CPU核的状态   - get cur online status of each core
     *
     * <p>
     * code = 0 offline
     * code = 1 online
     *
     * @return
     */

    public static List<Boolean> getCPUsOnlineStatus() {
        List<Boolean> result = new ArrayList<>();
        int coreCount = getNumCpuCores();
        BufferedReader bufferedReader = null;
        try {
            for (int i = 0; i < coreCount; i++) {
                String path = "/sys/devices/system/cpu/cpu" + i + "/online";
                File file = new File(path);
                if (file.exists()) {
                    bufferedReader = new BufferedReader(new FileReader(file));

                    String curStatus = bufferedReader.readLine();
                    if (curStatus != null) {
                        // Only the exact text "1" counts as online; "0" or anything else is false.
                        result.add("1".equals(curStatus));
                    }
                    bufferedReader.close();
                } else {
                    // A core without an online file is reported as false.
                    result.add(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

}
