/*
 * Runnable that tells the held device's listener that the device is ready; it carries no data of
 * its own.
 */
package com.zenvetra.nixsensor_lib;

class DeviceReadyNotifier implements Runnable {
    final NixDevice device;

    DeviceReadyNotifier(NixDevice nixDevice) { this.device = nixDevice; }

    @Override
    public void run() {
        device.listener.onDeviceReady();
    }
}
