package com.welnemex.bluetooth;

/**
 * Follows a connection: state changes with their reason and data (a progress percent while calibrating), then the ready instrument.
 */
public interface DeviceConnectionListener {
    void onStateChange(int state, int reason, Object data);

    void onDeviceReady(ColorInstrument instrument);
}
