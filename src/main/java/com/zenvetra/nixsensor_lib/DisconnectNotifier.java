/*
 * Runnable that reports a disconnection of the held device to that device's listener, carrying no
 * further data.
 */
package com.zenvetra.nixsensor_lib;

class DisconnectNotifier implements Runnable {
    final NixDevice device;

    DisconnectNotifier(NixDevice nixDevice) { this.device = nixDevice; }

    @Override
    public void run() {
        device.listener.onDeviceDisconnected();
    }
}
