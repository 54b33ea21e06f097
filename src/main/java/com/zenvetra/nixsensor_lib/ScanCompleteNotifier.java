/*
 * Runnable that delivers a finished scan's values array to the device listener, passing the array
 * on as given.
 */
package com.zenvetra.nixsensor_lib;

class ScanCompleteNotifier implements Runnable {
    final NixDevice device;
    final double[] values;

    ScanCompleteNotifier(NixDevice nixDevice, double[] vals) {
        this.device = nixDevice;
        this.values = vals;
    }

    @Override
    public void run() {
        device.listener.onScanComplete(values);
    }
}
