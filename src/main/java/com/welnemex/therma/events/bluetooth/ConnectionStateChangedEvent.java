/*
 * Carries a connection-state change for one device, with the GATT status and the controller that
 * reported it; getDeviceType reads through to that controller on each call instead of storing a
 * copy.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.events.BusEvent;

/**
 * An event that stores the state of the connection when it is changed
 */

public class ConnectionStateChangedEvent implements BusEvent {

    /**
     * Two extra state values defined here so code that receives this event can signal a failed
     * setup or a connection whose services are ready.
     */
    public static final int STATE_FAILED_INITIALIZATION = -1;
    public static final int STATE_CONNECTED_WITH_SERVICES = 6;
    private final int connectionState;
    private final BluetoothDevice mBluetoothDevice;
    private final int gattStatus;
    private final BlueGeckoController blueGeckoController;

    public ConnectionStateChangedEvent(BluetoothDevice bluetoothDevice, int connectionState,  int gattStatus, BlueGeckoController blueGeckoController) {
        this.connectionState = connectionState;
        this.mBluetoothDevice = bluetoothDevice;
        this.gattStatus = gattStatus;
        this.blueGeckoController = blueGeckoController;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BlueGeckoController getBlueGeckoController() {
        return blueGeckoController;
    }

    public int getDeviceType(){
        // Returns whatever the controller reports at call time; an event built with a null
        // controller throws NullPointerException here.
        return blueGeckoController.getDeviceType();
    }

    public int getGattStatus() {
        return gattStatus;
    }
}
