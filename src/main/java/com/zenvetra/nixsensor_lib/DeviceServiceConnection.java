/*
 * Receives the bound BluetoothLeService, gives it to its NixDevice, starts the GATT connection to
 * the device's address, and posts the connecting-started callback to the device's handler.
 */
package com.zenvetra.nixsensor_lib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class DeviceServiceConnection implements ServiceConnection {

    final NixDevice device;

    DeviceServiceConnection(NixDevice device) {
        this.device = device;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        device.service = ((ServiceBinder) iBinder).getService();
        device.service.connect(device.address);
        device.handler.post(new ConnectingStartedRunnable(this));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

}
