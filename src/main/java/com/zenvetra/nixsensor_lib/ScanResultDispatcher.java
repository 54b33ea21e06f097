package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ScanResultDispatcher implements Runnable {
    final NixLeScanCallback owner;
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;

    ScanResultDispatcher(NixLeScanCallback nixLeScanCallback, BluetoothDevice bluetoothDevice, int i, byte[] bArr) {
        this.owner = nixLeScanCallback;
        this.device = bluetoothDevice;
        this.rssi = i;
        this.scanRecord = bArr;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (owner.scanner.callbackRef.get() != null) {
            ((BluetoothAdapter.LeScanCallback) owner.scanner.callbackRef.get()).onLeScan(this.device, this.rssi, this.scanRecord);
        }
    }
}
