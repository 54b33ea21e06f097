/*
 * Records which device reported a button press and the characteristic UUID string it came through;
 * three predicates compare that string with Characteristics constants so callers can branch on the
 * press's source.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.BusEvent;

/**
 * A custom event to store the fact that a button was pressed on the device
 */

public class ButtonPressedEvent implements BusEvent{

    private final BluetoothDevice bluetoothDevice;
    private final String uuid;

    public ButtonPressedEvent(BluetoothDevice bluetoothDevice, String uuid) {
        this.bluetoothDevice = bluetoothDevice;
        this.uuid = uuid;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Match is by equals on the constant, so the UUID string must be identical, including letter
     * case.
     */
    public boolean isThermocoupleButton(){
        return Characteristics.TEMPERATURE_PROBE.equals(uuid);
    }

    public boolean isThermaButton(){
        return Characteristics.TEMPERATURE.equals(uuid);
    }

    public boolean isColorMuseButton(){
        return Characteristics.BUTTON.equals(uuid);
    }

}
