package com.zenvetra.nixsensor_lib;

import java.lang.reflect.Field;

/** For the app's tests: the library's package-private steps, called on the reader the app made. */
public final class AppReader {
    /** What the serial check runs once a serial passes. */
    public static void serialPassed(NixDevice device) {
        device.readNextCharacteristic();
    }

    /** Forgets the last reader, a static the sandbox keeps from one test to the next, with its closed screen. */
    public static void forgetLast() throws Exception {
        Field last = NixDevice.class.getDeclaredField("lastDevice");
        last.setAccessible(true);
        last.set(null, null);
    }
}
