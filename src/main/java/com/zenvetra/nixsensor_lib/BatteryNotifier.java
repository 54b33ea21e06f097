/*
 * Runnable that passes a battery change on the held device to that device's listener, with no
 * arguments.
 */
package com.zenvetra.nixsensor_lib;

class BatteryNotifier implements Runnable {
    final NixDevice device;

    BatteryNotifier(NixDevice nixDevice) { this.device = nixDevice; }

    @Override
    public void run() {
        device.listener.onBatteryChanged();
    }
}
