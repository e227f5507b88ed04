package com.android.api.uart;

/**
 * Receives each frame read by UartControl's receive task, on that task's worker thread.
 */
public interface UartReceiveDataCallback {
    void onReceiveData(ReceiveDataBean dataBean);
}
