package com.zenvetra.nixsensor_lib;

/**
 * Callbacks reported by a NixDevice object.
 *
 */
public interface IDeviceListener {

    /**
     * Method is called when device is ready for scanning. Scanning can be made with {@link NixDevice#runScan()} method.
     */
    void onDeviceReady();

    /**
     * Method is called when scanning finishes.
     * @param xyz array of three double values with CIE XYZ color information
     */
    void onScanComplete(double[] xyz);

    /**
     * Method is called when device disconnects.
     */
    void onDeviceDisconnected();

    /**
     * Read the new state with NixDevice.isUsbConnected().
     */
    void onUsbConnectionChanged();

    void onApiLocked(String message);

    /**
     * Posted after the service is bound and a GATT connection has been requested.
     */
    void onConnectingStarted();

    /**
     * Read the new value, at most 100, with getBatteryStatus().
     */
    void onBatteryChanged();
}
