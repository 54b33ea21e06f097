/*
 * Base handler shared by all device types: the static factory picks a subclass and service UUID
 * from the device type. Each subclass override calls the matching method here first, so the
 * logging and shared events below run for every device before the device-specific handling. A
 * characteristic is identified by comparing UUID.toString() against string constants, and each
 * recognized one becomes an event on the default EventBus carrying the raw value and the device.
 * Writes also gate events on status: OTA write events are posted for any status, while the
 * connection-confirm event needs GATT_SUCCESS.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.controllers.BluetoothLeService.GattServices;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.therma.events.ota.OtaCharacteristicWriteEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;

import org.greenrobot.eventbus.EventBus;

public abstract class GenericBluetoothGattCallbacks implements BluetoothGattCallback {

    /**
     * Maps a device-type constant to its handler; SPECTRO and COLOR_MUSE_PRO share
     * SpectroGattCallback and differ only in service UUID. Subclass constructors are
     * package-private, so code outside this package gets handlers only through here. Any other
     * value throws IllegalArgumentException rather than returning null.
     */
    public static final BluetoothGattCallback create(final int deviceType) {
        switch (deviceType) {
            case BlueGeckoController.Devices.COLOR_MUSE:
                return new ColorMuseGattCallback(GattServices.COLOR_MUSE, deviceType);
            case BlueGeckoController.Devices.THERMA_2:
                return new ThermaGattCallback(GattServices.THERMA, deviceType);
            case BlueGeckoController.Devices.SPECTRO:
                return new SpectroGattCallback(GattServices.SPECTRO, deviceType);
            case BlueGeckoController.Devices.COLOR_MUSE_PRO:
                return new SpectroGattCallback(GattServices.COLOR_MUSE_PRO, deviceType);
            default:
                throw new IllegalArgumentException("unknown device_type with device_type: " + deviceType);
        }
    }

    /**
     * Both fields are set once in the constructor and read back through the getters; the device
     * type also goes into the battery and connection-confirm events.
     */
    protected final String mServiceUUID;

    protected final int mDeviceType;

    public GenericBluetoothGattCallbacks(String serviceUUID, int deviceType) {
        mDeviceType = deviceType;
        mServiceUUID = serviceUUID;
    }

    @Override
    public String getServiceUUID() {
        return mServiceUUID;
    }

    @Override
    public int getDeviceType() {
        return mDeviceType;
    }

    @Override
    public void onDescriptorWrite(BlueGeckoController gecko, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        // Only logs; each subclass adds its own descriptor handling after calling this.
        Log.d("com.welnemex.therma", "onDescriptorWrite uuid: " + bluetoothGattDescriptor.getCharacteristic().getUuid().toString());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // UUID.toString() gives lowercase hex, so a case below matches only if its constant is
        // written in that same lowercase form.
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        Log.d("com.welnemex.therma", String.format("onCharacteristicRead uuid: %s status: %d", uuid, status));
        // Reads of characteristics that every device type shares; each posts an event with the raw
        // bytes and the device, and any other UUID is only logged.
        switch (uuid) {
            case Characteristics.FIRMWARE_VERSION: {
                EventBus.getDefault().post(new FirmwareReadEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice()));
                break;
            }
            case Characteristics.BATTERY: {
                // Battery is the only read here whose event also carries the device type.
                EventBus.getDefault().post(new BatteryVoltageReadEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice(), getDeviceType()));
                break;
            }
            case Characteristics.STATUS_CHARGING: {
                EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice()));
                break;
            }
            case Characteristics.SERIAL: {
                EventBus.getDefault().post(new SerialReadEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice()));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // Only logs; subclasses do the routing of notifications.
        Log.d("com.welnemex.therma", "onCharacteristicChanged uuid: " + bluetoothGattCharacteristic.getUuid().toString() + " device: " + bluetoothGatt.getDevice().getAddress());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        Log.d("com.welnemex.therma", "onCharacteristicWrite status: " + status + " device: " + bluetoothGatt.getDevice().getName());
        // OTA write events are posted before the status check, so failed writes are reported too,
        // with the status included in the event.
        if ("984227f3-34fc-4045-a5d0-2c581f81a153".equals(uuid) ||
                "f7bf3564-fb6d-4e53-88a4-5e37e0326063".equals(uuid)) {
            EventBus.getDefault().post(new OtaCharacteristicWriteEvent(uuid, bluetoothGattCharacteristic.getValue(), status, bluetoothGatt.getDevice()));
        }
        // Everything after this point needs a successful write.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        switch (uuid) {
            case Characteristics.CONNECTION_CONFIRM: {
                // A successful write to CONNECTION_CONFIRM produces the confirm event, tagged with
                // this handler's device type.
                EventBus.getDefault().post(new ConnectionConfirmEvent(bluetoothGatt.getDevice(), getDeviceType()));
                break;
            }
        }
    }

}
