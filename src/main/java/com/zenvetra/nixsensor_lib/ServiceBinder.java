/*
 * Binder that hands the BluetoothLeService instance itself to clients in the same process, which
 * cast to it and call getService.
 */
package com.zenvetra.nixsensor_lib;

import android.os.Binder;

public class ServiceBinder extends Binder {
    final BluetoothLeService service;

    public ServiceBinder(BluetoothLeService service) {
        this.service = service;
    }

    BluetoothLeService getService() {
        return service;
    }
}
