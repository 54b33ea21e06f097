/*
 * Decodes a charging payload into two flags when constructed, using byte 1 as the main switch and
 * byte 0 to refine it, and keeps the device.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * An event to indicate that the device is charging or is done charging
 */

public class BatteryChargingIndicatorReadEvent {

    private final boolean isChargeComplete;
    private final boolean isCharging;
    private final BluetoothDevice bluetoothDevice;

    public BatteryChargingIndicatorReadEvent(byte[] normalizedData, BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        // Byte 1 zero clears both flags; byte 1 one with byte 0 zero means charging but not
        // complete; any other pair, such as [1,1] or [0,2], sets both; arrays shorter than two
        // throw.
        if(normalizedData[1] == 0){
            isChargeComplete = false;
            isCharging = false;
        }else if(normalizedData[1] == 1 && normalizedData[0] == 0){
            isChargeComplete = false;
            isCharging = true;
        }else{
            isChargeComplete = true;
            isCharging = true;
        }
    }

    public boolean isCharging() {
        return isCharging;
    }

    public boolean isChargingComplete() {
        return isChargeComplete;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
