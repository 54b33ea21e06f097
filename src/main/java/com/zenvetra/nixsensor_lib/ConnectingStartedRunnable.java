/*
 * Runs the listener's onConnectingStarted when posted to the device's handler, so the callback
 * runs on that handler's looper thread.
 */
package com.zenvetra.nixsensor_lib;

class ConnectingStartedRunnable implements Runnable {

    final DeviceServiceConnection connection;

    ConnectingStartedRunnable(DeviceServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        this.connection.device.listener.onConnectingStarted();
    }

}
