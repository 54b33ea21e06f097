// Part of the simulated readers (device stand-ins) for the Robolectric host of the start and the tests: the GATT
// callback a simulated reader puts between its connection and the app's callback.
package gattlink;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.function.Consumer;

/** Stands between the connection and the app's callback, so the reader sees what the app writes. */
public final class GattLink extends BluetoothGattCallback {
    private final BluetoothGattCallback app;
    private final long readDelayMillis;
    private final Consumer<BluetoothGattCharacteristic> written;

    /** readDelayMillis: how much later than asked a read is answered, as over the air. */
    public GattLink(BluetoothGattCallback app, long readDelayMillis, Consumer<BluetoothGattCharacteristic> written) {
        this.app = app;
        this.readDelayMillis = readDelayMillis;
        this.written = written;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        try {
            Thread.sleep(readDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        app.onCharacteristicRead(gatt, c, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        app.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicWrite(gatt, c, status);
        written.accept(c);
    }
}
