/*
 * Tests the serial calls of AndroidAPI on a pseudo-terminal pair made by the socat program, which
 * must be installed. setUp starts socat and waits for its links before building the API, and
 * tearDown closes end A and ends socat after every test, so each test gets a fresh pair. Received
 * frames come from AsyncTaskWrapper workers, so the tests wait with queues and sleeps rather than
 * on the main looper.
 */
package com.android.api;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serial ports on a socat pseudo-terminal pair: the library opens end A, the test uses end B.
 */
@RunWith(RobolectricTestRunner.class)
public class UartTest {
    /**
     * Links that socat creates in the target directory, made absolute since the library is handed
     * the path.
     */
    private final String portA = new File("target/uartA").getAbsolutePath();
    private final String portB = new File("target/uartB").getAbsolutePath();
    private Process socat;
    private AndroidAPI api;

    @Before
    public void setUp() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA, "pty,raw,echo=0,link=" + portB).start();
        // Waits up to 50 × 100 ms, 5 seconds, for socat to create the second link.
        for (int i = 0; i < 50 && !new File(portB).exists(); i++) {
            Thread.sleep(100);
        }
        api = AndroidAPI.androidAPICreate(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Runs even when a test never opened the port.
        api.uart_close(portA);
        socat.destroy();
    }

    @Test
    public void listsSerialDevicesOfTheKernel() {
        // Depends on this machine's kernel listing at least one serial driver.
        assertFalse(api.uart_getAvailableDevices().isEmpty());
        for (String path : api.uart_getAvailableDevices()) {
            assertTrue(path, path.startsWith("/dev/tty") && new File(path).exists());
        }
    }

    @Test
    public void openAppliesLineSettingsOrFails() throws Exception {
        assertFalse(api.uart_open("/dev/no-such-uart", 9600));
        // 12345 is not an accepted rate, and nine data bits are refused.
        assertFalse(api.uart_open(portA, 12345));
        assertFalse(api.uart_open(portA, 9600, 9, 1, 0));
        // Failed opens leave the port closed.
        assertFalse(api.uart_IsOpen(portA));
        assertTrue(api.uart_open(portA, 19200, 7, 2, 1));
        assertTrue(api.uart_IsOpen(portA));
        // A pty keeps the speed and stop bits; its driver forces cs8 and no parity.
        String stty = new String(new ProcessBuilder("stty", "-a", "-F", portA).start().getInputStream().readAllBytes());
        // cstopb means two stop bits, the 2 passed above.
        assertTrue(stty, stty.contains("speed 19200 baud") && stty.contains(" cstopb"));
        api.uart_close(portA);
        assertFalse(api.uart_IsOpen(portA));
    }

    @Test
    public void sendAndReceiveUntilStopped() throws Exception {
        assertTrue(api.uart_open(portA, 115200));
        api.uart_send(portA, new byte[]{1, 2, 3});
        byte[] sent = new byte[3];
        // readFully blocks until all three bytes arrive on end B.
        new DataInputStream(new FileInputStream(portB)).readFully(sent);
        assertArrayEquals(new byte[]{1, 2, 3}, sent);

        BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(4);
        api.uart_receive(portA, bean -> {
            // A failure here throws on the worker thread before the add, so the test then fails
            // through the empty poll.
            assertEquals(portA, bean.node);
            frames.add(bean.data);
        });
        try (FileOutputStream out = new FileOutputStream(portB)) {
            out.write("hello".getBytes());
            assertArrayEquals("hello".getBytes(), frames.poll(5, TimeUnit.SECONDS));
            api.uart_stopReceive(portA);
            // Gives the loop time to see the stop before more bytes arrive.
            Thread.sleep(300);
            out.write("late".getBytes());
            // Nothing is delivered after stopping.
            assertNull(frames.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void receiveLoopsEndWhenStoppedOrClosed() throws Exception {
        assertTrue(api.uart_open(portA, 9600));
        for (int i = 0; i < 2; i++) {
            // Two receive calls on one port; a single stop must end all loops.
            api.uart_receive(portA, bean -> { });
            Thread.sleep(300);
        }
        api.uart_stopReceive(portA);
        Thread.sleep(500);
        assertFalse(receiveLoopRunning());
        // Closing the port must also end a running loop.
        api.uart_receive(portA, bean -> { });
        api.uart_close(portA);
        Thread.sleep(500);
        assertFalse(receiveLoopRunning());
    }

    private static boolean receiveLoopRunning() {
        // A running loop has the listener's onWorkerThread on some thread's stack, so its absence
        // means every loop has ended.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getMethodName().equals("onWorkerThread"));
    }
}
