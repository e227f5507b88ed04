/*
 * Wraps one serial device node. open creates the native port from the stored settings and caches
 * its input and output streams, send writes to the output stream, and receive runs a polling loop
 * on a background task that groups incoming bytes into frames for a callback. open must come
 * before send, receive or close, because all three use the cached streams. The receive task, the
 * callback and the poll delay are shared between the caller's thread and the worker loop.
 * stopReceive or another call to receive ends the current loop by cancelling its task.
 */
package com.android.api.uart;

import android.util.Log;

import com.android.api.AndroidNative;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UartControl {
    public static final String TAG = "UartControl";
    private AndroidNative mAndroidNative;
    private final String mNode;
    private final int mBaudRate;
    private final int mDataBits;
    private final int mStopBits;
    private final int mParity;
    /**
     * Milliseconds the loop sleeps when no bytes are waiting; 0 or less makes it poll without
     * sleeping. The loop reads this on every idle pass, so receiveDelay also changes a loop that
     * is already running.
     */
    private int mReceiveDelay = 200;
    private boolean isOpen = false;

    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private AsyncTaskWrapper<Void, Integer,Integer> mReceiveTask;
    private AsyncTaskWrapper.OnLoadListener<Void, Void, Integer> mReceiveListener;
    private UartReceiveDataCallback mCallback;

    /**
     * Upper bound on the bytes taken by a single read call.
     */
    private static final int READ_BUFFER_SIZE = 256;
    /**
     * Quiet time, in milliseconds, after which readAvailableData treats a frame as complete.
     */
    private static final int RECEIVE_SETTLE_DELAY_MILLIS = 50;


    public UartControl(String node, int baudrate){
        this(node, baudrate, 8, 1, 0);
    }

    public UartControl(String node, int baudrate, int parity){
        this(node, baudrate, 8, 1, parity);
    }

    /**
     * Only stores the settings; no device is touched until open. The listener is built once here
     * and reused by every receive call.
     */
    public UartControl(String node, int baudrate, int databits, int stopbits, int parity){
        mNode = node;
        mBaudRate = baudrate;
        mDataBits = databits;
        mStopBits = stopbits;
        mParity = parity;
        initReceiveListener();
    }

    public void open() throws SecurityException, IOException{
        mAndroidNative = new AndroidNative(new File(mNode), mBaudRate,mDataBits, mStopBits, mParity);
        mOutputStream = mAndroidNative.getOutputStream();
        mInputStream = mAndroidNative.getInputStream();
        isOpen = true;
    }

    public void close(){
        // Cleared first so that isOpen reports false even if closing the streams fails below.
        isOpen = false;
        if(mAndroidNative != null){
            mAndroidNative.uartClose();
            mAndroidNative = null;
        }

        try {
            mOutputStream.close();
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isOpen(){
        return isOpen;
    }

    public void send(byte[] buf) {
        try {
            // Failures are printed, not thrown, so the caller gets no signal that bytes were lost.
            mOutputStream.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call cancels the previous task and starts a new one on the cached pool. Each receive
     * loop checks its own task.
     */
    public void receive(UartReceiveDataCallback callback){
        stopReceive();
        // Set after stopReceive, which clears mCallback; in the other order the new callback would
        // be wiped.
        mCallback = callback;
        mReceiveTask = new AsyncTaskWrapper<>();
        mReceiveTask.setTaskTag("ReceiveTask");
        mReceiveTask.setOnTaskListener(mReceiveListener);
        mReceiveTask.executeOnExecutor(AsyncTaskWrapper.THREAD_POOL_CACHED);
    }

    public void receiveDelay(int delayMillis){
        mReceiveDelay = delayMillis;
    }

    public void stopReceive(){
        mCallback = null;
        if(mReceiveTask != null && !mReceiveTask.hasCancelled()){
            mReceiveTask.cancle();
        }
    }

    private void initReceiveListener(){
        mReceiveListener = new AsyncTaskWrapper.OnLoadListener<Void, Void, Integer>() {
            @Override
            public void onResult(Object tag, Integer result) {
                Log.i(TAG, "UartControl ReceiveThread onResult");
            }

            @Override
            public void onCancel(Object tag) {
                Log.i(TAG, "UartControl ReceiveThread onCanceled");
            }

            @Override
            public Integer onWorkerThread(Object tag, Void... params) {
                // The loop ends once its own task is marked cancelled.
                final AsyncTaskWrapper<Void, Integer, Integer> task = mReceiveTask;
                while(task != null && !task.hasCancelled()){
                    try {
                        // Checking available() before reading keeps the loop from blocking in
                        // read, so it can notice cancellation between polls.
                        if (mInputStream.available() > 0) {
                            final byte[] buffer = readAvailableData();
                            int size = buffer.length;
                            // Read once per frame, so a stopReceive that clears mCallback
                            // mid-frame cannot lead to a call on null. That frame is dropped
                            // instead.
                            final UartReceiveDataCallback callback = mCallback;
                            if (size > 0 && callback != null) {
                                ReceiveDataBean dataBean = new ReceiveDataBean(mNode, buffer, size);
                                callback.onReceiveData(dataBean);
                            }
                        }else {
                            if(mReceiveDelay > 0){
                                Thread.sleep(mReceiveDelay);
                            }
                        }
                    } catch (IOException e) {
                        // The port is closed or failed, so nothing more can be read.
                        e.printStackTrace();
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared on exit unless a newer task took its place, so a later stopReceive
                // finds no task to cancel.
                if(mReceiveTask == task){
                    mReceiveTask = null;
                }
                return 0;
            }
        };
    }

    // Keeps reading until no more data arrives within the settle delay, so one frame is delivered as a whole
    private byte[] readAvailableData() throws IOException, InterruptedException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_BUFFER_SIZE];

        // Example: 300 bytes arrive, then 20 more within 50 ms. The first pass reads 256 and then
        // 44 and sleeps. The next pass finds 20 waiting, reads them and sleeps again. It then
        // finds none and returns all 320 bytes as one frame.
        do {
            drainAvailableData(byteArrayOutputStream, buffer);
            Thread.sleep(RECEIVE_SETTLE_DELAY_MILLIS);
        } while (mInputStream.available() > 0);

        return byteArrayOutputStream.toByteArray();
    }

    private void drainAvailableData(ByteArrayOutputStream byteArrayOutputStream, byte[] buffer) throws IOException {
        while (mInputStream.available() > 0) {
            // Each request is capped by both the buffer size and the reported count, so it asks
            // only for bytes already waiting.
            int bytesReadThisTime = mInputStream.read(buffer, 0, Math.min(buffer.length, mInputStream.available()));
            // A zero or negative count ends draining, so an end-of-stream read cannot spin
            // forever.
            if (bytesReadThisTime <= 0) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, bytesReadThisTime);
        }
    }

}
