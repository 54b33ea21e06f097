/*
 * Runs the serial-number approval check for a device and branches on the result. If the serial is
 * approved, setup continues with the next characteristic read. Otherwise the device's receiver is
 * unregistered, the service is disconnected, and the lock is reported to the listener through the
 * device's handler.
 */
package com.zenvetra.nixsensor_lib;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class ReconnectCheckTask implements Runnable {
    final NixDevice device;

    ReconnectCheckTask(NixDevice nixDevice) {
        this.device = nixDevice;
    }

    @Override
    public void run() {
        // CHECK API
        if (SerialApprovalChecker.isSerialApproved(device.context, device.serialNumber))
            device.readNextCharacteristic();
        else {
            // Unregistering first means that broadcasts sent after this point, such as a
            // disconnect event, are no longer routed to the device.
            LocalBroadcastManager.getInstance(device.context).unregisterReceiver(device.receiver);
            device.service.disconnect();
            device.handler.post(new ApiLockNotifier(this));
        }
    }
}
