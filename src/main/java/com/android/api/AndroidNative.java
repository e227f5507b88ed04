package com.android.api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open serial node. The native library (src/main/jni/AndroidNative.c) opens it and applies the
 * line settings through termios; reads and writes go through plain file streams on that handle.
 */
public class AndroidNative {
    static {
        System.loadLibrary("androidapi");
    }

    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    /**
     * @param parity 0 none, 1 odd, 2 even
     * @throws SecurityException when the node can't be read and written by this process
     * @throws IOException when it can't be opened or a line setting is not supported
     */
    public AndroidNative(File device, int baudrate, int databits, int stopbits, int parity)
            throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No read/write access to " + device);
        }
        FileDescriptor fd = open(device.getAbsolutePath(), baudrate, databits, stopbits, parity);
        if (fd == null) {
            throw new IOException("Cannot open " + device + " with these line settings");
        }
        mInputStream = new FileInputStream(fd);
        mOutputStream = new FileOutputStream(fd);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * Closing the input stream releases the shared descriptor; closing either stream again later
     * does nothing.
     */
    public void uartClose() {
        try {
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Null when the node can't be opened or a setting is invalid.
    private static native FileDescriptor open(String path, int baudrate, int databits, int stopbits,
                                              int parity);
}
