/*
 * Carries one scan result from the LE scan callback to the scanner's callback on whichever thread
 * runs it. It holds the device, the signal strength and the raw scan record. When run, it forwards
 * them only if the scanner's callback reference still yields an object.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothDevice;

class ScanResultDispatcher implements Runnable {
    final NixLeScanCallback owner;
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;

    ScanResultDispatcher(NixLeScanCallback nixLeScanCallback, BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.owner = nixLeScanCallback;
        this.device = bluetoothDevice;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    @Override
    public void run() {
        if (owner.scanner.callbackRef.get() != null) {
            owner.scanner.callbackRef.get().onLeScan(this.device, this.rssi, this.scanRecord);
        }
    }
}
