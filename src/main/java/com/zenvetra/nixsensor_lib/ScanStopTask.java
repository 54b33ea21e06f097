/*
 * Runnable that stops the held scanner's device scan when it runs.
 */
package com.zenvetra.nixsensor_lib;

class ScanStopTask implements Runnable {
    final NixDeviceScanner scanner;

    ScanStopTask(NixDeviceScanner nixDeviceScanner) {
        this.scanner = nixDeviceScanner;
    }

    @Override
    public void run() {
        scanner.stopDevicesScan();
    }
}
