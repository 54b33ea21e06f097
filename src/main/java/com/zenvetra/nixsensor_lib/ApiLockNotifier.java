/*
 * Reports an API lock for the task's device to that device's listener, passing the device serial
 * number.
 */
package com.zenvetra.nixsensor_lib;

class ApiLockNotifier implements Runnable {
    final ReconnectCheckTask task;

    ApiLockNotifier(ReconnectCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.device.listener.onApiLocked(task.device.serialNumber);
    }
}
