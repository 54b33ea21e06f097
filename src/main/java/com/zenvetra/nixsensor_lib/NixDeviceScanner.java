package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Helper class to scan Nix devices
 */
public class NixDeviceScanner {
    private BluetoothAdapter adapter;
    /**
     * Weak, so the scanner does not keep the caller's Context alive.
     */
    Reference<Context> contextRef;

    private boolean scanning;
    private Handler handler;
    private BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * The caller's callback is held only weakly, so the caller must keep its own reference to it.
     */
    Reference<BluetoothAdapter.LeScanCallback> callbackRef;

    /**
     * @param context: Context that will be used to interact with BLE adapter
     */
    public NixDeviceScanner (Context context) {
        scanCallback = new NixLeScanCallback(this);
        // new Handler() binds to the constructing thread's Looper, so construct on a thread that
        // has one.
        handler = new Handler();
        contextRef = new WeakReference<>(context);
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // null on hardware without Bluetooth; start and stop both check for it.
        adapter = bluetoothManager.getAdapter();
    }

    /**
     * Helper method to check if Discovery scan is running
     * @return true if scan is running, false - otherwise
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Method to start the scan
     * @param leScanCallback: callback on device found.
     *
     */
    public void startDevicesScan (BluetoothAdapter.LeScanCallback leScanCallback) {
        // Default timeout is 20 000 ms.
        startDevicesScan(leScanCallback, 20 * 1000L);
    }

    /**
     * Method to start the scan
     * @param leScanCallback: callback on device found.
     * @param scanTimeout: timeout in ms to control the scanning process.
     */
    public void startDevicesScan (BluetoothAdapter.LeScanCallback leScanCallback,
                                  long scanTimeout) {

        // With Bluetooth off or absent, this asks the user to enable it and returns without
        // scanning. The caller must start again later.
        if (adapter == null || !adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if(contextRef.get() != null) {
                contextRef.get().startActivity(enableIntent);
            }

            return;
        }

        callbackRef = new WeakReference<>(leScanCallback);

        // A stop task left from an earlier scan would cut this one short.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ScanStopTask(this), scanTimeout);
        scanning = true;
        // The internal callback is registered, not the caller's.
        adapter.startLeScan(scanCallback);
    }

    /**
     * Method used to stop the scanning process.
     */
    public void stopDevicesScan () {
        scanning = false;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }

        adapter.stopLeScan(scanCallback);
    }

}
