/*
 * Carries one firmware-update characteristic write back to its listeners: the characteristic as
 * text, the bytes, the status and the device. Unlike SignalStrengthReadEvent, it does not
 * implement BusEvent.
 */
package com.welnemex.therma.events.ota;

import android.bluetooth.BluetoothDevice;

/**
 * Echoes a write to an over-the-air update characteristic, with its status
 */
public class OtaCharacteristicWriteEvent {

    private final String uuid;
    private final byte[] value;
    private final int status;
    private final BluetoothDevice bluetoothDevice;

    public OtaCharacteristicWriteEvent(String uuid, byte[] value, int status, BluetoothDevice bluetoothDevice) {
        this.uuid = uuid;
        // The array is kept by reference, so getValue returns this same array.
        this.value = value;
        this.status = status;
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getUuid() {
        return uuid;
    }

    public byte[] getValue() {
        return value;
    }

    public int getStatus() {
        return status;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
