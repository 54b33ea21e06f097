/*
 * Connects a NixDevice to a BluetoothLeService that Robolectric binds, then drives the service's
 * GATT callback by hand with characteristic notifications and reads. A proxy listener records each
 * listener call with its arguments, so tests can check both the device's getters and the exact
 * order of events. One test has a StubServer refuse the serial check, then checks that the device
 * closes its connection and stops listening.
 */
package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NixDeviceTest {
    private final List<String> events = new ArrayList<>();
    private BluetoothLeService service;
    private NixDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the built service for its component name makes the device's bindService call
        // receive this service's binder.
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        // Any listener method is logged by name, with its arguments in brackets when it has any,
        // e.g. onApiLocked[1234AB].
        IDeviceListener listener = (IDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IDeviceListener.class}, (p, m, a) -> events.add(m.getName() + (a == null ? "" : Arrays.toString(a))));
        device = new NixDevice(app, "00:11:22:33:44:55", listener);
        // Idling runs the binding and connection the constructor started; after that the service
        // holds the GATT object and its shadow holds the callback.
        shadowOf(Looper.getMainLooper()).idle();
        gatt = service.gatt;
        callback = shadowOf(gatt).getGattCallback();
    }

    /**
     * Ints let values such as 0xFF be written without casts; each one is cut to its low byte.
     */
    private BluetoothGattCharacteristic characteristic(String uuid, int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        c.setValue(value);
        return c;
    }

    @Test
    public void batteryAndUsbNotificationsAreParsed() {
        // 0x2a19 is the standard Battery Level characteristic; 0x5A is 90.
        callback.onCharacteristicChanged(gatt, characteristic("00002a19-0000-1000-8000-00805f9b34fb", 0x5A));
        callback.onCharacteristicChanged(gatt, characteristic("bebc4004-c4ba-e4a6-4422-dbb176d3a537", 0xFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, device.getBatteryStatus());
        assertTrue(device.isUsbConnected());

        // A raw 200 (0xC8) reads back as 100, and USB value 0x01 reads as not connected, while
        // 0xFF read as connected.
        callback.onCharacteristicChanged(gatt, characteristic("00002a19-0000-1000-8000-00805f9b34fb", 0xC8));
        callback.onCharacteristicChanged(gatt, characteristic("bebc4004-c4ba-e4a6-4422-dbb176d3a537", 0x01));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, device.getBatteryStatus());
        assertFalse(device.isUsbConnected());
        // Each notification gives one listener call, after the onConnectingStarted from the
        // constructor.
        assertEquals(Arrays.asList("onConnectingStarted", "onBatteryChanged", "onUsbConnectionChanged",
                "onBatteryChanged", "onUsbConnectionChanged"), events);
    }

    @Test
    public void unapprovedSerialLocksTheDevice() throws Exception {
        StubServer server = StubServer.start();
        try {
            readRefusedSerial();
        } finally {
            server.stop();
        }
    }

    private void readRefusedSerial() throws InterruptedException {
        // Serial bytes 0x12, 0x34, 0xAB read back as the hex string 1234AB.
        callback.onCharacteristicRead(gatt, characteristic("bebc400e-c4ba-e4a6-4422-dbb176d3a537", 0x12, 0x34, 0xAB), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234AB", device.getSerialNumber());
        // the serial check runs on its own thread; the cache is cold and the server refuses
        for (int i = 0; i < 500 && !events.contains("onApiLocked[1234AB]"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.toString(), events.contains("onApiLocked[1234AB]"));
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.gatt);
        assertFalse(device.ready);
        // the receiver is gone: a later notification reaches nobody
        callback.onCharacteristicChanged(gatt, characteristic("00002a19-0000-1000-8000-00805f9b34fb", 0x5A));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, device.getBatteryStatus());
    }
}
