package com.android.api.uart;

/**
 * One frame read from a serial node: the node path, the bytes and their count.
 */
public class ReceiveDataBean {
    public final String node;
    public final byte[] data;
    public final int size;

    public ReceiveDataBean(String node, byte[] data, int size) {
        this.node = node;
        this.data = data;
        this.size = size;
    }
}
