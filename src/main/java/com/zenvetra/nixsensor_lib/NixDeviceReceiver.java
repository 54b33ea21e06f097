/*
 * Turns broadcast intents from the Bluetooth service into calls on one device, choosing the call
 * by the intent action. Data-read and data-changed intents are handed on together with the
 * characteristic UUID taken from the intent's extra. Reads drive the setup sequence: until the
 * device is ready, each read triggers the next characteristic read, while a read of one fixed UUID
 * starts the background task instead. Descriptor-write completions step through enabling
 * notifications one at a time.
 */
package com.zenvetra.nixsensor_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NixDeviceReceiver extends BroadcastReceiver {
    final NixDevice device;

    NixDeviceReceiver(NixDevice nixDevice) { this.device = nixDevice; }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String uuid = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_UUID");

        // Handle each event
        switch(action){
            case "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED":
                device.disconnect();
                break;
            case "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED":
                device.setupServices(device.service.getServices());
                break;
            case "com.zenvetra.sensorlib.ACTION_DATA_READ":
                device.handleBroadcast(uuid, intent);
                // compareTo returns zero only when the two strings are equal; the broadcast is
                // handled before this check, so its data reaches the device first.
                if(uuid.compareTo("bebc400e-c4ba-e4a6-4422-dbb176d3a537") == 0)
                    device.startBackgroundTask();
                else if(!device.ready)
                    device.readNextCharacteristic();
                break;
            case "com.zenvetra.sensorlib.ACTION_DATA_CHANGED":
                device.handleBroadcast(uuid, intent);
                break;
            case "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE":
                device.onControlChanged(uuid, intent);
                break;
            case "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE":
                // Each finished descriptor write moves on to the next notification, so
                // notifications are enabled in sequence rather than all at once.
                device.enableNextNotification();
                break;


        }

    }


}
