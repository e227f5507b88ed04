package com.android.api.gpio;

import android.content.Context;

import com.android.api.util.Util;

import java.io.IOException;

/**
 * GPIO through the kernel's sysfs interface. Writes go through Util's root shell, since the nodes
 * belong to root on the boards; each returns the shell's exit code, 0 on success.
 */
public class GpioControlManager {
    private static final String GPIO_DIR = "/sys/class/gpio/";

    public GpioControlManager(Context context) {
    }

    public int export(int gpionum) {
        return writeNode("export", String.valueOf(gpionum));
    }

    /**
     * @param direction "in" or "out"
     */
    public int direction(int gpionum, String direction) {
        return writeNode("gpio" + gpionum + "/direction", direction);
    }

    /**
     * Returns the pin's value, 0 or 1, or -1 when it can't be read (e.g. not exported).
     */
    public int read(int gpionum) {
        try {
            return Integer.parseInt(Util.loadFileAsString(GPIO_DIR + "gpio" + gpionum + "/value").trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    public int write(int gpionum, int value) {
        return writeNode("gpio" + gpionum + "/value", String.valueOf(value));
    }

    public int unExport(int gpionum) {
        return writeNode("unexport", String.valueOf(gpionum));
    }

    private int writeNode(String node, String value) {
        return Util.execRootCmdSilent("echo " + value + " > " + GPIO_DIR + node);
    }
}
