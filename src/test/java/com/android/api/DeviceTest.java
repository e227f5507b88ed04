/*
 * Tests the GPIO and device-information calls of AndroidAPI against what the host machine itself
 * reports, so expected values come from /proc, /sys and Robolectric shadows rather than constants.
 */
package com.android.api;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * GPIO and device information on this machine, which has no GPIO sysfs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void gpioReportsFailure() throws Exception {
        // The failure checks below only mean something where the GPIO sysfs is absent.
        assertFalse(new File("/sys/class/gpio").exists());
        AndroidAPI api = TestApi.create();
        assertNotEquals(0, api.gpio_export(4095));
        assertNotEquals(0, api.gpio_direction(4095, "out"));
        assertNotEquals(0, api.gpio_write(4095, 1));
        // A failed read is -1; the other calls only need a non-zero result.
        assertEquals(-1, api.gpio_read(4095));
        assertNotEquals(0, api.gpio_unExport(4095));
    }

    @Test
    public void deviceInfoMatchesTheSystem() throws Exception {
        ShadowBuild.setSerial("SN-42");
        // 1000 total blocks, 300 free and 200 available; the storage calls use the total and the
        // available count, not the free one.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);
        AndroidAPI api = TestApi.create();
        assertEquals("SN-42", api.devinfo_getSerialNum());
        assertEquals(System.getProperty("os.version"), api.devinfo_getKernelVersion());
        // Each core starts a "processor" block, so a file with blocks for processors 0 to 3 splits
        // into 4 parts.
        assertEquals(Files.readString(Path.of("/proc/cpuinfo")).split("\nprocessor").length, api.devinfo_getCpuCores());
        // Keeps only the digits after MemTotal on the first line; the value is in kB, so 16384
        // becomes 16777216 bytes below.
        String memTotal = Files.readString(Path.of("/proc/meminfo")).replaceAll("(?s)^MemTotal: *(\\d+).*", "$1");
        assertEquals(Long.parseLong(memTotal) * 1024, api.devinfo_getTotalMem());
        assertTrue(api.devinfo_getAvailMem() > 0 && api.devinfo_getAvailMem() < api.devinfo_getTotalMem());
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, api.devinfo_getStorageTotalSize());
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, api.devinfo_getStorageAvailableSize());
        String maxFreq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        // Without the cpufreq node the call returns -1.
        assertEquals(new File(maxFreq).exists() ? Integer.parseInt(Files.readString(Path.of(maxFreq)).trim()) : -1,
                api.devinfo_getCPUMaxFreqKHz());
        String temp = "/sys/class/thermal/thermal_zone0/temp";
        // The zone reports millidegrees, so 45000 is read back as 45; -1 when the node is absent.
        assertEquals(new File(temp).exists() ? Integer.parseInt(Files.readString(Path.of(temp)).trim()) / 1000 : -1,
                api.devinfo_getCPUTemp());
    }
}
