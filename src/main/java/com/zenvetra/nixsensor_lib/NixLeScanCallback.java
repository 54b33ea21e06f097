/*
 * Filters Bluetooth LE scan results by device name and hands the matches to the main thread. The
 * name check ignores case, so "Nix Pro" and "NIX PRO" both pass, and devices that report no name
 * are dropped. Each match is wrapped in a ScanResultDispatcher and posted to a Handler on the main
 * looper of the scanner's context.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.Locale;

class NixLeScanCallback implements BluetoothAdapter.LeScanCallback {
    final NixDeviceScanner scanner;

    NixLeScanCallback(NixDeviceScanner nixDeviceScanner) {
        this.scanner = nixDeviceScanner;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        if (bluetoothDevice.getName() != null) {
            if (bluetoothDevice.getName().toLowerCase(Locale.US).equals("nix pro")) {
                // If the context reference yields null, the result is dropped rather than posted.
                if (scanner.contextRef.get() != null) {
                    Handler handler = new Handler(scanner.contextRef.get().getMainLooper());
                    handler.post(new ScanResultDispatcher(this, bluetoothDevice, rssi, scanRecord));
                }
            }
        }
    }
}
