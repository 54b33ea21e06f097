/*
 * Runs the connect, setup, scan, USB and disconnect paths against a SimulatedNixReader in range
 * with a fixed Lab sample. Most tests connect through connectBehindTheCheck, which holds the
 * serial check's server request open on a local socket and continues setup by hand. The @After
 * method then closes that socket and waits for the lock the failed check causes, so the lock
 * cannot land in a later test. The listener proxy logs each call and keeps the XYZ array from
 * onScanComplete.
 */
package com.zenvetra.nixsensor_lib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nixreader.SimulatedNixReader;
import stubserver.StubServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's jobs with a simulated reader in range, pointed at one sample. */
@RunWith(RobolectricTestRunner.class)
public class NixReaderTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The serial is the address without colons, as connectBehindTheCheck asserts.
     */
    private static final String LOCKED = "onApiLocked[001122334455]";
    private final List<String> events = new ArrayList<>();
    private double[] scanned;
    private SimulatedNixReader reader;
    private BluetoothLeService service;
    private ServerSocket pendingCheck;

    @Before
    public void putReaderInRange() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Rssi -50 and a sample at L 52, a 41.5, b -23, which the scan test reads back.
        reader = new SimulatedNixReader(ADDRESS, -50, 52.0, 41.5, -23.0);
    }

    private NixDevice connect() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        IDeviceListener listener = (IDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IDeviceListener.class}, (p, m, a) -> {
                    // A double[] argument is kept in scanned and left out of the log line, so
                    // onScanComplete is logged by name alone.
                    if (m.getName().equals("onScanComplete")) scanned = (double[]) a[0];
                    return events.add(m.getName() + (a == null || a[0] instanceof double[] ? "" : Arrays.toString(a)));
                });
        NixDevice device = new NixDevice(app, ADDRESS, listener);
        shadowOf(getMainLooper()).idle();
        return device;
    }

    /**
     * Connects while the serial check waits for a server that never answers, and goes on from the serial read by the
     * call the check makes once a serial passes.
     */
    private NixDevice connectBehindTheCheck() throws Exception {
        // The socket accepts the check's connection but never answers, so the check neither passes
        // nor fails while the test runs.
        pendingCheck = new ServerSocket(443, 50, InetAddress.getByName("vendor.example"));
        NixDevice device = connect();
        assertEquals("001122334455", device.getSerialNumber());
        assertFalse(device.ready);
        // Without this call the device stays not ready, as asserted just above.
        device.readNextCharacteristic();
        shadowOf(getMainLooper()).idle();
        return device;
    }

    @After
    public void endCheck() throws Exception {
        // Only tests that used connectBehindTheCheck opened the socket.
        if (pendingCheck != null) {
            // unanswered, the check fails as a refusal does
            pendingCheck.close();
            await(LOCKED);
        }
    }

    private void await(String event) throws InterruptedException {
        // Up to 500 passes of 20 ms, idling the main looper each time so callbacks posted from the
        // check's thread run.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(events.toString(), events.contains(event));
    }

    @Test
    public void scanFindsTheReader() {
        List<String> found = new ArrayList<>();
        new NixDeviceScanner(RuntimeEnvironment.getApplication())
                .startDevicesScan((device, rssi, record) -> found.add(device.getAddress() + " " + rssi), 5000);
        // The reader comes back once, with its address and the -50 rssi.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(ADDRESS + " -50"), found);
    }

    @Test
    public void setupEndsReadyWithBatteryDeviceInformationAndSerial() throws Exception {
        NixDevice device = connectBehindTheCheck();
        assertTrue(device.ready);
        // The exact list shows no onApiLocked yet, since the check is still waiting.
        assertEquals(List.of("onConnectingStarted", "onBatteryChanged", "onDeviceReady"), events);
        assertEquals(90, device.getBatteryStatus());
        assertEquals("2.1.0", device.getFirmwareRevision());
        assertEquals("1.3", device.getHardwareRevision());
        assertEquals("1.0.4", device.getSoftwareRevision());
        assertEquals("Simulated reader", device.getManufacturer());
    }

    @Test
    public void refusedSerialLocksTheReader() throws Exception {
        StubServer server = StubServer.start();
        try {
            // A plain connect lets the check reach the StubServer, which refuses the serial.
            NixDevice device = connect();
            await(LOCKED);
            assertFalse(device.ready);
            assertNull(service.gatt);
        } finally {
            server.stop();
        }
    }

    @Test
    public void scanReturnsTheSampleAsXyz() throws Exception {
        NixDevice device = connectBehindTheCheck();
        device.runScan();
        // 500 ms of looper time lets the scan finish and lets onScanComplete fill scanned.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // The XYZ is on the scale of the 2-degree D50 white point, so converting it back gives the
        // sample's Lab within 0.01.
        assertArrayEquals(new double[]{52.0, 41.5, -23.0}, ColorUtils.xyzToLab(scanned, Illuminant.D50_2), 0.01);
    }

    @Test
    public void usbStateFollowsTheReader() throws Exception {
        NixDevice device = connectBehindTheCheck();
        reader.setUsb(true);
        shadowOf(getMainLooper()).idle();
        assertTrue(device.isUsbConnected());
        reader.setUsb(false);
        shadowOf(getMainLooper()).idle();
        assertFalse(device.isUsbConnected());
        // Each change gives one onUsbConnectionChanged, two in all.
        assertEquals(2, events.stream().filter("onUsbConnectionChanged"::equals).count());
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        NixDevice device = connectBehindTheCheck();
        // Taken before disconnect, which clears service.gatt.
        BluetoothGatt gatt = service.gatt;
        device.disconnect();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.gatt);
        assertTrue(events.contains("onDeviceDisconnected"));
    }
}
