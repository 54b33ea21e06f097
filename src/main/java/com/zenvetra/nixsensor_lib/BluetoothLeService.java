/*
 * Bound Android service that owns one GATT connection to a device and turns its callbacks into
 * local broadcasts. A client binds, gets this instance through ServiceBinder, and calls connect
 * with an address. ServiceGattCallback then reports connection, discovery, reads, writes and
 * notifications by calling broadcastAction or broadcastCharacteristic. The read, write,
 * notification and descriptor methods forward to the current gatt, so they need a successful
 * connect first and cannot be used after disconnect. Unbinding disconnects and closes the
 * connection.
 */
package com.zenvetra.nixsensor_lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    private final static String logTag = BluetoothLeService.class.getSimpleName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared by disconnect, so it is null whenever no connection is open.
     */
    BluetoothGatt gatt;
    private BluetoothGattCallback gattCallback = new ServiceGattCallback(this);

    private final IBinder binder = new ServiceBinder(this);

    /**
     * Initializes on the first bind. A later bind tries again if an earlier attempt left the
     * manager or adapter null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (bluetoothAdapter == null || bluetoothManager == null) {
            initialize();
        }

        return binder;
    }

    /**
     * When the clients unbind, the GATT connection is dropped and closed so it does not outlive
     * them.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    /**
     * Puts one characteristic value into an intent in three forms: the raw bytes, those bytes read
     * as a String in the default charset, and uppercase hex with two digits per byte. For example,
     * bytes 0x0A and 0xFF give "0AFF". A null or empty value sends only the UUID extra.
     */
    void broadcastCharacteristic(String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X", byteChar));
            }

            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA", new String(data));
            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX", stringBuilder.toString());
            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY", data);
        }
        intent.putExtra("com.zenvetra.sensorlib.EXTRA_UUID", characteristic.getUuid().toString());

        // The local broadcast stays within this app's process, where NixDevice registers its
        // receiver on the same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    void broadcastAction(String action) {
        final Intent intent = new Intent(action);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On failure bluetoothAdapter stays null, and connect then returns null.
     */
    private void initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(logTag, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
        }
    }

    /**
     * Returns null when the adapter or the address is missing, or when no device is found for the
     * address. Otherwise it starts an asynchronous connection with autoConnect false, and the
     * outcome is reported later through gattCallback.
     */
    public BluetoothGatt connect(final String address) {

        if (bluetoothAdapter == null || address == null) {
            Log.e(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(logTag, "Device not found.  Unable to connect.");
            return null;
        }

        gatt = device.connectGatt(this, false, gattCallback);

        return gatt;
    }

    public BluetoothGattService getService(UUID uuid) {
        return gatt.getService(uuid);
    }

    public List<BluetoothGattService> getServices() {
        return gatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        gatt.readCharacteristic(characteristic);
    }

    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        gatt.setCharacteristicNotification(characteristic, enable);
    }

    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Does nothing when no connection is open, so a second call, for example from onUnbind,
     * returns early.
     */
    public void disconnect() {
        if (gatt == null) {
            return;
        }

        gatt.disconnect();
        // close releases the GATT client after disconnecting, and clearing the field makes later
        // disconnect calls no-ops.
        gatt.close();
        gatt = null;
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        gatt.writeCharacteristic(characteristic);
    }
}
