/*
 * Runnable that tells the held device's listener that its USB connection state changed, passing no
 * details.
 */
package com.zenvetra.nixsensor_lib;

class UsbConnectionNotifier implements Runnable {
    final NixDevice device;

    UsbConnectionNotifier(NixDevice nixDevice) { this.device = nixDevice; }

    @Override
    public void run() {
        device.listener.onUsbConnectionChanged();
    }
}
