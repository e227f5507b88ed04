/*
 * Keeps at most one open UartControl per device path in a map and routes each serial operation to
 * the port registered for that path. Operations on a path with no registered port are silently
 * ignored. A port enters the map only through a successful uartOpen and leaves it only through
 * uartClose.
 */
package com.android.api.uart;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public class UartControlManager {
    public static final String TAG = "UartControlManager";
    private UartNode mDeviceFinder;
    private Context mContext;
    /**
     * Keyed by the exact path string given to uartOpen, so two spellings of one device count as
     * separate ports.
     */
    private HashMap<String, UartControl> mUartMap;

    public UartControlManager(Context context){
        mContext = context;
        mDeviceFinder = new UartNode();
        mUartMap = new HashMap<>();
    }

    public List<String> getUartDevices(){
        return mDeviceFinder.getAllDevicesPath();
    }

    public boolean uartIsOpen(String node){
        UartControl uart = mUartMap.get(node);
        // Returns false both for unknown paths and for registered ports whose own open flag is
        // cleared.
        return uart != null && uart.isOpen();
    }

    public boolean uartOpen(String node, int baudrate){
        return uartOpen(node, baudrate, 8, 1, 0);
    }

    public boolean uartOpen(String node, int baudrate, int parity){
        return uartOpen(node, baudrate, 8, 1, parity);
    }

    /**
     * The port is registered only after open succeeds, and replaces and closes an earlier port on
     * the node. Any exception is printed and reported as false.
     */
    public boolean uartOpen(String node, int baudrate, int databits, int stopbits, int parity){
        // If open throws, the new object is dropped and any earlier port on the node stays
        // registered and open.
        UartControl uart = new UartControl(node, baudrate, databits, stopbits, parity);
        try {
            uart.open();
            UartControl earlier = mUartMap.put(node, uart);
            if(earlier != null){
                earlier.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void uartClose(String node){
        UartControl uart = mUartMap.get(node);
        if(uart != null){
            uart.close();
            // Removed only after closing, so a port that is still open never disappears from the
            // map.
            mUartMap.remove(node);
        }
    }

    public void uartSend(String node, byte[] buf){
        UartControl uart = mUartMap.get(node);
        if(uart != null){
            uart.send(buf);
        }
    }

    public void uartReceive(String node, UartReceiveDataCallback callback){
        UartControl uart = mUartMap.get(node);
        if(uart != null){
            uart.receive(callback);
        }
    }

    public void uartReceiveDelayMillis(String node, int delayMillis){
        UartControl uart = mUartMap.get(node);
        if(uart != null){
            uart.receiveDelay(delayMillis);
        }
    }

    public void uartStopReceive(String node){
        UartControl uart = mUartMap.get(node);
        if(uart != null){
            uart.stopReceive();
        }
    }
}
