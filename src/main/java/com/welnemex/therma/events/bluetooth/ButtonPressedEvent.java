package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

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
     * All three checks compare the UUID string exactly, so case matters and a null uuid makes
     * every check false.
     */
    public boolean isThermocoupleButton(){
        return "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6".equals(uuid);
    }

    public boolean isThermaButton(){
        return "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7".equals(uuid);
    }

    public boolean isColorMuseButton(){
        return "4229bdb5-8b55-4c6f-9216-d71ab06f246a".equals(uuid);
    }

}
