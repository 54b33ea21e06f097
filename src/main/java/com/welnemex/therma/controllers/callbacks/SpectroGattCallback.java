/*
 * Serves the SPECTRO and COLOR_MUSE_PRO device types, adding scan-count, calibration,
 * spectral-scan, button and error events on top of the shared handling. Each override calls the
 * base method first, then takes the characteristic's raw value once and routes it by UUID string.
 * Connection setup is reported done only when the button descriptor write succeeds: that step
 * raises the connection priority and posts the connected-with-services event.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;

public class SpectroGattCallback extends GenericBluetoothGattCallbacks {

    /**
     * Package-private: instances come from GenericBluetoothGattCallbacks.create, once per device
     * type that uses this class.
     */
    SpectroGattCallback(String serviceUUID, int deviceType) {
        super(serviceUUID, deviceType);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        // Fetched once and shared by both cases; CalibrationSenseValueEvent decodes these bytes
        // into floats in its constructor, during this call.
        byte[] value = bluetoothGattCharacteristic.getValue();
        switch (uuid) {
            case Characteristics.SPECTRO_SCAN_COUNTS: {
                // The scan-count bytes go out undecoded; the event's receiver interprets them.
                EventBus.getDefault().post(new SpectroScanCountEvent(bluetoothGatt.getDevice(), value));
                break;
            }
            case Characteristics.CALIBRATION_CORRECTION_FACTOR: {
                EventBus.getDefault().post(new CalibrationSenseValueEvent(bluetoothGatt.getDevice(), value));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // Adds nothing to the base, so OTA and connection-confirm handling come from
        // GenericBluetoothGattCallbacks unchanged.
        super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
    }

    @Override
    public void onDescriptorWrite(BlueGeckoController gecko, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        super.onDescriptorWrite(gecko, bluetoothGatt, bluetoothGattDescriptor, status);
        // Unlike the ColorMuse and Therma handlers, a failed descriptor write posts no connected
        // event here.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        String uuid = bluetoothGattDescriptor.getCharacteristic().getUuid().toString();
        switch (uuid) {
            // A successful descriptor write on the calibration characteristic posts nothing.
            case Characteristics.CALIBRATION_CORRECTION_FACTOR: {
                break;
            }
            case Characteristics.BUTTON: {
                // The boolean result of requestConnectionPriority is ignored, so the connected
                // event is posted whether or not the request was accepted.
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // Status here is always GATT_SUCCESS because of the early return above.
                EventBus.getDefault().post(new ConnectionStateChangedEvent(bluetoothGatt.getDevice(), ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES, status, gecko));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        byte[] value = bluetoothGattCharacteristic.getValue();
        switch (uuid) {
            // Spectral scan data arrives as notifications; each notification's bytes go out as one
            // event, together with the UUID.
            case Characteristics.SPECTRAL_SCAN: {
                EventBus.getDefault().post(new SpectralScanEvent(uuid, value, bluetoothGatt.getDevice()));
                break;
            }
            case Characteristics.BUTTON: {
                // As in ColorMuseGattCallback, the button characteristic's own UUID serves as the
                // button identifier.
                EventBus.getDefault().post(new ButtonPressedEvent(bluetoothGatt.getDevice(), uuid));
                break;
            }
            case Characteristics.ERROR_NOTIFICATION: {
                // The error bytes are passed on raw; decoding is left to the event.
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(bluetoothGatt.getDevice(), value));
                break;
            }
        }
    }
}
