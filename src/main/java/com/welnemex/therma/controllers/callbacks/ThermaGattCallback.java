/*
 * Serves the THERMA_2 device type, turning temperature and probe readings, button notifications,
 * OLED control and scale state into EventBus events after the base handling in each override.
 * Readings from reads, from stored previous readings and from plain notifications carry a false
 * flag. Readings that arrive inside a button notification carry true. Writes to the scale and OLED
 * characteristics echo their value as the same events a read produces, but only after a successful
 * write. Several branches index fixed bytes (0 or 4), so a value too short for them throws
 * ArrayIndexOutOfBoundsException.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.OledStatusEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureScaleReadingEvent;

import org.greenrobot.eventbus.EventBus;

public class ThermaGattCallback extends GenericBluetoothGattCallbacks {

    ThermaGattCallback(String serviceUUID, int deviceType) {
        super(serviceUUID, deviceType);
    }

    @Override
    public void onDescriptorWrite(BlueGeckoController gecko, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        super.onDescriptorWrite(gecko, bluetoothGatt, bluetoothGattDescriptor, status);
        // Connection is reported ready only after the probe characteristic's descriptor write; the
        // status is passed on unchecked, so a failed write also posts the event.
        String uuid = bluetoothGattDescriptor.getCharacteristic().getUuid().toString();
        switch (uuid) {
            case Characteristics.TEMPERATURE_PROBE: {
                EventBus.getDefault().post(new ConnectionStateChangedEvent(bluetoothGatt.getDevice(), ConnectionStateChangedEvent.STATE_CONNECTED_WITH_SERVICES, status, gecko));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        switch (uuid) {
            case Characteristics.TEMPERATURE: {
                // Direct reads post readings with the false flag, the same as plain notifications
                // below.
                EventBus.getDefault().post(new TemperatureReadingEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice(), false));
                break;
            }
            case Characteristics.TEMPERATURE_PROBE: {
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice(), false));
                break;
            }
            case Characteristics.OLED_CONTROL: {
                // Byte 0 equal to 1 gives true; any other byte, such as 0 or 2, gives false, and
                // an empty value throws.
                EventBus.getDefault().post(new OledStatusEvent(bluetoothGattCharacteristic.getValue()[0] == 1));
                break;
            }
            case Characteristics.TEMPERATURE_SCALE: {
                // The scale bytes go out undecoded; the event's receiver interprets them.
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(bluetoothGattCharacteristic.getValue()));
                break;
            }
            case Characteristics.PREVIOUS_READING: {
                // byte 4 picks between a temperature reading and a probe reading
                byte charValue = bluetoothGattCharacteristic.getValue()[4];
                // Needs at least five bytes. 73 posts the full value as a temperature reading and
                // 80 as a probe reading, both with the false flag; any other byte posts nothing.
                switch (charValue) {
                    case 73:
                        EventBus.getDefault().post(new TemperatureReadingEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice(), false));
                        break;
                    case 80:{
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(bluetoothGattCharacteristic.getValue(), bluetoothGatt.getDevice(), false));
                        break;
                    }
                }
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
            case Characteristics.BUTTON_THERMA: {
                // Byte 4 selects the case: 0 and 1 report the temperature button, 2 and 3 the
                // probe button, and 1 and 3 also carry a reading that is posted with the true
                // flag; any other value posts nothing. The notification needs at least five bytes.
                switch (value[4]) {
                    case 0: {
                        // Unlike the other handlers, the pressed event names the reading
                        // characteristic rather than the button UUID, and this ties each press to
                        // temperature or probe.
                        EventBus.getDefault().post(new ButtonPressedEvent(bluetoothGatt.getDevice(), Characteristics.TEMPERATURE));
                        break;
                    }
                    case 1: {
                        EventBus.getDefault().post(new ButtonPressedEvent(bluetoothGatt.getDevice(), Characteristics.TEMPERATURE));
                        // Posted after the button event, from the same notification bytes, so the
                        // reading and the press come from one notification.
                        EventBus.getDefault().post(new TemperatureReadingEvent(value, bluetoothGatt.getDevice(), true));
                        break;
                    }
                    case 2:
                        // Same as case 0, but the event names the probe characteristic.
                        EventBus.getDefault().post(new ButtonPressedEvent(bluetoothGatt.getDevice(), Characteristics.TEMPERATURE_PROBE));
                        break;
                    case 3:
                        EventBus.getDefault().post(new ButtonPressedEvent(bluetoothGatt.getDevice(), Characteristics.TEMPERATURE_PROBE));
                        // Same pattern as case 1, for the probe: the press event first, then the
                        // reading flagged true.
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(value, bluetoothGatt.getDevice(), true));
                        break;
                }
                break;
            }
            case Characteristics.TEMPERATURE: {
                // A plain temperature notification posts its reading with the false flag, like a
                // read.
                EventBus.getDefault().post(new TemperatureReadingEvent(value, bluetoothGatt.getDevice(), false));
                break;
            }
            case Characteristics.TEMPERATURE_PROBE: {
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(value, bluetoothGatt.getDevice(), false));
                break;
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
        // A failed write posts nothing here beyond whatever the base already posted for OTA
        // characteristics.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        String uuid = bluetoothGattCharacteristic.getUuid().toString();
        switch (uuid) {
            case Characteristics.TEMPERATURE_SCALE: {
                // The written value is echoed as a TemperatureScaleReadingEvent, the same event a
                // read produces, so one subscriber handles both paths.
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(bluetoothGattCharacteristic.getValue()));
                break;
            }
            case Characteristics.OLED_CONTROL: {
                // Same rule as the read path: byte 0 equal to 1 gives true, and an empty value
                // throws.
                EventBus.getDefault().post(new OledStatusEvent(bluetoothGattCharacteristic.getValue()[0] == 1));
                break;
            }
        }

    }
}
