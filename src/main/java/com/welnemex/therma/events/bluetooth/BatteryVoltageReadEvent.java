/*
 * Turns a little-endian integer from the battery read into volts at construction, with a
 * multiplier chosen by device type; getters give volts or millivolts.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.util.ByteUtilities;

/**
 * An event used to store data from the battery read action
 */

public class BatteryVoltageReadEvent {

    private final BluetoothDevice device;
    private final double voltage;
    public BatteryVoltageReadEvent(byte[] data, BluetoothDevice device, int deviceType) {
        this.device = device;
        double ref = 3300;
        int reading = ByteUtilities.byteArrayToIntLE(data, 0);

        // Example: reading 2048 on a non-SPECTRO device gives 3300*2048/4096 = 1650, times 2.0 =
        // 3300, over 1000 = 3.3 V; SPECTRO uses 2.06, giving about 3.40 V.
        this.voltage = (ref * reading / 4096.0)*(deviceType == BlueGeckoController.Devices.SPECTRO ? 2.06 : 2.0)/1000.0;
    }

    public double getVoltage() {
        return voltage;
    }

    /**
     * Reverses the final division by 1000.
     */
    public double getMilliVoltage() {        return voltage * 1000.0;    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
