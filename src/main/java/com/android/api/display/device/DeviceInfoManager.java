/*
 * Answers device queries from Build fields, from text files under /proc and /sys read through
 * Util.loadFileAsString, and from StatFs on the data directory. Nothing is cached and the
 * constructor keeps no state, so every call reads afresh. The two private helpers turn read or
 * parse failures into -1: readNumber handles single-number sysfs nodes, and readMemInfo pulls one
 * /proc/meminfo entry and scales it to bytes.
 */
package com.android.api.display.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.android.api.util.Util;

import java.io.IOException;

/**
 * Device facts read from the running system on each call. A number the system doesn't offer is
 * -1, a text is Build.UNKNOWN.
 */
public class DeviceInfoManager {
    /**
     * Directory of CPU 0's frequency nodes; the three frequency getters append a node name and
     * pass on the kernel's kHz value.
     */
    private static final String CPUFREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";
    private static final String CPU_TEMP = "/sys/class/thermal/thermal_zone0/temp";

    public DeviceInfoManager(Context context) {
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The release from /proc/version, whose text starts "Linux version <release> ...".
     */
    public String getKernelVersion() {
        try {
            // For "Linux version 5.10.110 (...)" the space split puts "5.10.110" at index 2; text
            // with fewer than three words falls to the catch.
            return Util.loadFileAsString("/proc/version").split(" ")[2];
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            return Build.UNKNOWN;
        }
    }

    public String getBuildNumber() {
        return Build.DISPLAY;
    }

    public int getNumberOfCPUCores() {
        try {
            int cores = 0;
            for (String line : Util.loadFileAsString("/proc/cpuinfo").split("\n")) {
                // There is one "processor" line per logical CPU; a readable file with none gives
                // 0, not -1.
                if (line.startsWith("processor")) {
                    cores++;
                }
            }
            return cores;
        } catch (IOException e) {
            return -1;
        }
    }

    public int getCPUMaxFreqKHz() {
        // The long from readNumber is narrowed to int; the -1 failure value stays -1.
        return (int) readNumber(CPUFREQ + "cpuinfo_max_freq");
    }

    public int getCPUMinFreqKHz() {
        return (int) readNumber(CPUFREQ + "cpuinfo_min_freq");
    }

    public int getCPUCurFreqKHz() {
        return (int) readNumber(CPUFREQ + "scaling_cur_freq");
    }

    // Degrees Celsius; the kernel gives millidegrees.
    public int getCPUTemp() {
        long milli = readNumber(CPU_TEMP);
        // Integer division truncates, so 45678 becomes 45; the -1 failure value is passed through
        // undivided.
        return milli == -1 ? -1 : (int) (milli / 1000);
    }

    public long getTotalMem() {
        return readMemInfo("MemTotal");
    }

    public long getAvailMem() {
        return readMemInfo("MemAvailable");
    }

    public long getStorageTotalSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public long getStorageAvailableSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Needs READ_PRIVILEGED_PHONE_STATE from Android 10 on, which only system apps hold.
     */
    public String getSerialNum() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    private static long readNumber(String path) {
        try {
            // trim drops the newline that ends a sysfs node's text, which would otherwise make
            // parseLong fail.
            return Long.parseLong(Util.loadFileAsString(path).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    // Bytes of a /proc/meminfo entry such as "MemTotal:  16316412 kB"
    private static long readMemInfo(String key) {
        try {
            for (String line : Util.loadFileAsString("/proc/meminfo").split("\n")) {
                if (line.startsWith(key + ":")) {
                    // Every non-digit is stripped, so "MemTotal:  16316412 kB" becomes 16316412,
                    // and times 1024 that gives 16708005888 bytes.
                    return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file can't be read or no line starts with the key and a colon.
        return -1;
    }
}
