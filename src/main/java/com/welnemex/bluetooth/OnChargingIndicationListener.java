/*
 * Callback for the charging state, given as two separate flags.
 */
package com.welnemex.bluetooth;

/**
 * Receives the charging state.
 */
public interface OnChargingIndicationListener {
    void onChargeIndication(ColorInstrument instrument, boolean isChargingComplete, boolean isCharging);
}
