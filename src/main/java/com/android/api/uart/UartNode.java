package com.android.api.uart;

import com.android.api.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds serial device nodes from the drivers the kernel lists in /proc/tty/drivers.
 */
public class UartNode {
    private static final String DRIVERS = "/proc/tty/drivers";

    /**
     * Each line there is "name node-prefix major minors type". For every driver of type serial,
     * returns the /dev nodes whose path starts with its prefix (e.g. /dev/ttyS0), sorted.
     */
    public List<String> getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        try {
            for (String line : Util.loadFileAsString(DRIVERS).split("\n")) {
                String[] fields = line.trim().split(" +");
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) {
                    continue;
                }
                File[] nodes = new File(fields[1]).getParentFile().listFiles();
                for (File node : nodes == null ? new File[0] : nodes) {
                    if (node.getAbsolutePath().startsWith(fields[1])) {
                        paths.add(node.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Collections.sort(paths);
        return paths;
    }
}
