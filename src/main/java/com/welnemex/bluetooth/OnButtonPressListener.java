package com.welnemex.bluetooth;

/**
 * Called on every press of the instrument's button.
 */
public interface OnButtonPressListener {
    void onButtonPress(ColorInstrument instrument);
}
