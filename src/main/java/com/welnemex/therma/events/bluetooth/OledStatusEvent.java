/*
 * Immutable bus event carrying a single on or off flag, set in the constructor.
 */
package com.welnemex.therma.events.bluetooth;

import com.welnemex.therma.events.BusEvent;

public class OledStatusEvent implements BusEvent {

    private final boolean isOn;
    public OledStatusEvent(boolean isOn){
        this.isOn = isOn;
    }

    public boolean isOn(){
        return isOn;
    }
}
