/*
 * Checks, with Robolectric's shadow adapter and main-looper clock, that the scanner reports only
 * devices whose name it accepts, and that restarting a scan restarts its timeout.
 */
package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NixDeviceScannerTest {

    @Test
    public void scanReportsNixReadersAndARestartRunsItsFullTime() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<BluetoothDevice> found = new ArrayList<>();
        BluetoothAdapter.LeScanCallback callback = (device, rssi, record) -> found.add(device);
        NixDeviceScanner scanner = new NixDeviceScanner(RuntimeEnvironment.getApplication());
        scanner.startDevicesScan(callback, 1000);

        BluetoothDevice nix = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(nix).setName("Nix Pro");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Other");
        // Both devices go through the adapter's one registered scan callback; only the first,
        // named as a reader, reaches the test's callback.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(nix, -50, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -50, new byte[0]);
        // Idling advances the main looper's clock and runs anything the scanner posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of(nix), found);

        // Restarted 600 ms in: at 1200 ms, past the first scan's 1000 ms, it still runs, and it
        // has stopped by 1700 ms, 1100 ms after the restart.
        scanner.startDevicesScan(callback, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(scanner.isScanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(scanner.isScanning());
    }
}
