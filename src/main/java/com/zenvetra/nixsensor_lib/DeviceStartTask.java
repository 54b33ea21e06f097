/*
 * Runnable that asks the held device to read its measurement status when it runs.
 */
package com.zenvetra.nixsensor_lib;

class DeviceStartTask implements Runnable {
    final NixDevice device;

    DeviceStartTask(NixDevice nixDevice) { this.device = nixDevice; }

    @Override
    public void run() {
        device.readMeasurementStatus();
    }
}
