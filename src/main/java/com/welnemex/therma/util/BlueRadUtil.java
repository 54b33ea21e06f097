package com.welnemex.therma.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

/**
 * GATT calls on a characteristic of a service. A missing GATT, service or characteristic gives
 * null or false, so the caller sees a failed start instead of an exception.
 */
public class BlueRadUtil {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * The value last read or notified.
     */
    public static byte[] getValue(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic ch = find(gatt, service, characteristic);
        return ch == null ? null : ch.getValue();
    }

    public static boolean read(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic ch = find(gatt, service, characteristic);
        return ch != null && gatt.readCharacteristic(ch);
    }

    public static boolean writeData(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] data) {
        BluetoothGattCharacteristic ch = find(gatt, service, characteristic);
        if (ch == null) {
            return false;
        }
        ch.setValue(data);
        return gatt.writeCharacteristic(ch);
    }

    /**
     * Enables local delivery, then writes the client configuration descriptor with indications
     * or notifications.
     */
    public static boolean setCharacteristicIndication(BluetoothGatt gatt, UUID service, UUID characteristic, boolean indicate) {
        BluetoothGattCharacteristic ch = find(gatt, service, characteristic);
        if (ch == null || !gatt.setCharacteristicNotification(ch, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Clears the system's cached services of the device through the hidden refresh method.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.w("com.welnemex.therma", "device cache refresh failed", e);
            return false;
        }
    }
}
