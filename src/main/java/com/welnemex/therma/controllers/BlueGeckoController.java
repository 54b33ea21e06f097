/*
 * Manages one Bluetooth LE peripheral connection and acts as its GATT callback. Connect, read,
 * write, RSSI, discovery and notification requests are queued as Operation objects with
 * OperationManager, which calls perform() to run each one against the GATT. Each completion
 * callback calls OperationManager.operationComplete() so the next queued operation can run.
 * Connection changes and signal readings go out as EventBus events, and characteristic data is
 * passed to a per-device-type callback object. The requested disconnect, the connect timeout and a
 * reported drop all end in teardown(), and an unrequested drop may schedule a limited reconnect.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.therma.AdvertisingPacket;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.controllers.callbacks.GenericBluetoothGattCallbacks;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.util.BleConnectionCompat;
import com.welnemex.therma.util.BlueRadUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class BlueGeckoController extends BluetoothGattCallback {

    BlueGeckoController(int deviceType, int rssiStrength) {
        mDeviceType = deviceType;
        this.rssiStrength = rssiStrength;
        mCallback = GenericBluetoothGattCallbacks.create(mDeviceType);
    }

    /**
     * Product model 2 maps to COLOR_MUSE_PRO and any other model maps to SPECTRO, so this
     * constructor never yields COLOR_MUSE or THERMA_2.
     */
    BlueGeckoController(AdvertisingPacket data, int rssi) {
        if(data.getProductModel() != 2) {
            mDeviceType = Devices.SPECTRO;
        }
        else {
            mDeviceType = Devices.COLOR_MUSE_PRO;
        }

        rssiStrength = rssi;
        mCallback = GenericBluetoothGattCallbacks.create(mDeviceType);
        advertisingData = data;
    }

    AdvertisingPacket advertisingData;

    /**
     * Set true when the stack reports a disconnect and reset by disconnect(), so the two-second
     * fallback there skips teardown once the callback has already closed the GATT.
     */
    private boolean didDisconnect;

    public AdvertisingPacket getAdvertisingData(){
        return advertisingData;
    }

    /**
     * Only queues the request; the GATT connection is opened later, when OperationManager hands
     * the operation back to perform().
     */
    public void connect(Context ctx, BluetoothDevice device) {
        OperationManager.request(new ConnectionOperation(device, ctx));
    }

    /**
     * With no GATT this does nothing, so no SignalStrengthReadEvent follows.
     */
    public void requestRSSI() {
        if (mBluetoothGatt == null) {
            return;
        }
        OperationManager.request(new ReadSignalStrengthOperation(mBluetoothGatt.getDevice()));
    }

    /**
     * Returns quietly unless connected with a GATT whose device equals the argument.
     * mUserDisconnect stops the drop from being retried, and 4 retries keeps "++connectionRetries
     * < 2" false even if the flag were cleared.
     */
    void disconnect(final BluetoothDevice device) {
        if(!isConnected){
            return;
        }
        if(mBluetoothGatt == null){
            return;
        }
        if(device.equals(mBluetoothGatt.getDevice())==false){
            return;
        }
        Log.d("com.welnemex.therma", "disconnected isConnected: "+isConnected+" addr: "+ mBluetoothGatt.getDevice().getAddress());
        mUserDisconnect = true;
        connectionRetries = 4;
        didDisconnect=false;
        // If no disconnect callback arrives within two seconds, this fallback closes the GATT and
        // posts the disconnected event itself.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(didDisconnect){
                    return;
                }
                if(mBluetoothGatt != null){
                    teardown(device, BluetoothGatt.GATT_SUCCESS);
                }
            }
        }, TimeUnit.SECONDS.toMillis(2));
        // Scheduled before this call so the fallback exists even if the stack never reports back.
        mBluetoothGatt.disconnect();
        return;
    }

    /**
     * Order matters here: setConnected(false) reads mBluetoothGatt.getDevice(), so it must run
     * before the GATT is closed and nulled. Clearing mUserDisconnect means a later drop the app
     * did not request counts toward a retry again.
     */
    private void teardown(BluetoothDevice device, int gattStatus) {
        setConnected(false);
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mUserDisconnect = false;

        // Posted after the GATT is closed and nulled, so listeners see isConnected() false and
        // getDevice() null.
        EventBus.getDefault().post(new ConnectionStateChangedEvent(device, BluetoothProfile.STATE_DISCONNECTED, gattStatus, this));

    }

    private int rssiStrength;

    public int getRssiStrength() {
        return rssiStrength;
    }

    public void setRssiStrength(int rssiStrength) {
        this.rssiStrength = rssiStrength;
    }

    /**
     * Only on a real change: removes handler messages keyed by the device's hashCode and resets
     * the shared query semaphore to one permit, so a waiter blocked on the old connection can
     * proceed. It reads mBluetoothGatt, which must be non-null whenever the value changes.
     */
    private void setConnected(boolean connected) {
        if (connected != this.isConnected) {
            OperationManager.mHandler.removeMessages(mBluetoothGatt.getDevice().hashCode());
            OperationManager.getQuerySemaphore().drainPermits();
            if (OperationManager.getQuerySemaphore().availablePermits() == 0) {
                OperationManager.getQuerySemaphore().release();
            }
        }
        this.isConnected = connected;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    private boolean isConnected;

    /**
     * Comes from the callback object, which was built from mDeviceType in the constructor.
     */
    public int getDeviceType() {
        return mCallback.getDeviceType();
    }

    /**
     * Reports true when there is no GATT, and false while the device's service is missing, as it
     * is before service discovery.
     */
    public boolean has(String uuid) {
        if (mBluetoothGatt == null) {
            return true;
        }
        UUID serviceUUID = getServiceUUID();

        UUID characteristicUUID = UUID.fromString(uuid);

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        return service == null || service.getCharacteristic(characteristicUUID) == null ? false : true;
    }

    public void read(String characteristicUUID) {
        if (mBluetoothGatt == null) {
            return;
        }
        OperationManager.request(new ReadOperation(mBluetoothGatt.getDevice(), characteristicUUID));
    }

    public void write(String uuid, byte[] data, int offset, int length) {
        if (mBluetoothGatt == null) {
            return;
        }
        // The whole data array is queued for writing.
        OperationManager.request(new WriteOperation(mBluetoothGatt.getDevice(), uuid, data));
    }

    @Deprecated
    public byte[] get(String uuid) {
        return get(uuid, 3000);
    }

    /**
     * Queues a read, then blocks for up to timeout ms. The deprecated overload uses 3000 ms. The
     * monitor is held from the queueing on, so a read that completes at once still wakes the wait.
     */
    public byte[] get(String uuid, int timeout) {
        synchronized (mStatusCode) {
            read(uuid);
            return waitForTransmission(getServiceUUID(), uuid, timeout);
        }
    }

    public void sendConnectionConfirm() {
        // Writes the single byte 1 to the connection-confirm characteristic.
        write(Characteristics.CONNECTION_CONFIRM, new byte[]{1}, 0, 1);
    }

    /**
     * wait() returns on notify from onCharacteristicRead or when millis elapses. Either way the
     * value is then fetched through BlueRadUtil.getValue, so a timeout gives whatever that returns
     * rather than null. Interruption returns null. The finally block always leaves the query
     * semaphore with exactly one permit.
     */
    private byte[] waitForTransmission(UUID service, String uuid, int millis) {
        synchronized (mStatusCode) {
            try {
                mStatusCode.wait(millis);
                return BlueRadUtil.getValue(mBluetoothGatt, service, UUID.fromString(uuid));
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                OperationManager.getQuerySemaphore().drainPermits();
                OperationManager.getQuerySemaphore().release();
            }
            return null;
        }
    }

    private UUID getServiceUUID() {
        return UUID.fromString(mCallback.getServiceUUID());
    }

    private BluetoothGatt mBluetoothGatt;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mUserDisconnect = false;
    private int connectionRetries = 0;

    /**
     * Stores the last read status and serves as the monitor that get() waits on and
     * onCharacteristicRead notifies.
     */
    private final AtomicInteger mStatusCode = new AtomicInteger();

    /**
     * Runs a dequeued operation by its runtime type and returns whether the GATT call started.
     * DisconnectionOperation and unknown types return false.
     */
    boolean perform(Operation op) {
        if (op instanceof DiscoveryOperation) {
            return mBluetoothGatt.discoverServices();
        } else if (op instanceof ReadOperation) {
            return BlueRadUtil.read(mBluetoothGatt, getServiceUUID(), ((ReadOperation) op).getCharacteristicUUID());
        } else if (op instanceof WriteOperation) {
            WriteOperation writeOp = (WriteOperation) op;
            return BlueRadUtil.writeData(mBluetoothGatt, getServiceUUID(), writeOp.getCharacteristicUUID(), writeOp.getBytes());
        } else if (op instanceof EnablesNotificationsOperation) {
            return BlueRadUtil.setCharacteristicIndication(mBluetoothGatt, getServiceUUID(), ((EnablesNotificationsOperation) op).getCharacteristicUUID(), ((EnablesNotificationsOperation) op).isIndicate());
        } else if (op instanceof ReadSignalStrengthOperation) {
            return mBluetoothGatt.readRemoteRssi();
        } else if (op instanceof ConnectionOperation) {
            Log.d("com.welnemex.therma", "[connect] gatt: " + mBluetoothGatt + " isConnected: " + isConnected);
            // A second connect while already connected returns false without touching the GATT.
            if (isConnected()) {
                Log.w("com.welnemex.therma", "ignore connect already connection in progress");
                // connection already in progress or complete
                return false;
            }


            // The first connect creates the GATT without auto-connect and with this object as
            // callback. Later connects reuse the same GATT.
            if (mBluetoothGatt == null) {
                mBluetoothGatt = new BleConnectionCompat(((ConnectionOperation) op).getAppContext()).connectGatt(op.getBluetoothDevice(), false, this);
            } else {
                mBluetoothGatt.connect();
            }
            // TimeUnit.MILLISECONDS.toMillis(2500) is 2500 ms. If still unconnected then, the
            // operation is completed only if it is still current, so a newer one is not ended by
            // mistake.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isConnected) {
                        return;
                    }

                    if (op.equals(OperationManager.getCurrentOperation())) {
                        OperationManager.operationComplete();
                    }
                    if (mBluetoothGatt != null) {
                        Log.d("com.welnemex.therma", "connection timeout elapsed addr: " + mBluetoothGatt.getDevice().getAddress());
                        // Not connected, so disconnect() would return at once: close the pending
                        // connection as its fallback does.
                        teardown(mBluetoothGatt.getDevice(), BluetoothGatt.GATT_SUCCESS);
                    }

                }
            }, TimeUnit.MILLISECONDS.toMillis(2500));
            return true;
        } else if (op instanceof DisconnectionOperation) {
        }
        return false;
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // Completed before the status check, so a failed read still frees the queue. Only success
        // updates rssiStrength and posts the event.
        OperationManager.operationComplete();
        Log.w("com.welnemex.therma", "onReadRemoteRssi status: " + status + " addr: " + gatt.getDevice().getAddress());
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        rssiStrength = rssi;
        EventBus.getDefault().post(new SignalStrengthReadEvent(gatt.getDevice(), rssi));
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

        Log.d("com.welnemex.therma", "onConnectionStateChange status: " + status + "   new_state: " + newState + " addr: " + gatt.getDevice().getAddress());
        // Status 133 triggers a device-cache refresh before the state is handled, for either new
        // state.
        if (status == 133) {
            BlueRadUtil.refreshDeviceCache(gatt);
        }
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // Ends the queued ConnectionOperation, then discovery is queued; the service-dependent
            // steps wait for onServicesDiscovered.
            OperationManager.operationComplete();
            setConnected(true);
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), newState, status, this));
            OperationManager.request(new DiscoveryOperation(gatt.getDevice()));

        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // Example: after a successful discovery resets the count to 0, the first unrequested
            // drop makes it 1, which is below 2, so a retry follows. A second drop before the next
            // discovery makes it 2, so there is no retry. Status 19 never retries.
            boolean isRetry = !mUserDisconnect && ++connectionRetries < 2;

            if (status == 19) {
                isRetry = false;
            }

            if (!mUserDisconnect) {
                gatt.disconnect();
            }

            // Marks the disconnect as handled so the fallback posted by disconnect() skips its
            // teardown.
            didDisconnect = true;
            teardown(gatt.getDevice(), status);

            // The reconnect goes through connect() again after 250 ms, using the service as the
            // context, and only while Bluetooth is enabled.
            if (isRetry && OperationManager.mService.isBluetoothEnabled()) {
                mMainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        connect(OperationManager.mService, gatt.getDevice());
                    }
                }, 250);
            }
        }
    }

    BluetoothDevice getDevice() {
        if (mBluetoothGatt == null) {
            return null;
        }

        return mBluetoothGatt.getDevice();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Completes discovery first, so the notification requests below queue behind nothing from
        // this step.
        OperationManager.operationComplete();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.wtf("com.welnemex.therma", "invalid use of bluetooth-framework");
            // Failed discovery only posts the failure; the GATT stays open.
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION, status, this));
            return;
        }
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService service : services) {
            Log.d("com.welnemex.therma", "uuid: " + service.getUuid());
        }
        if (gatt.getService(getServiceUUID()) != null) {
            // Finding the device type's service resets the retry count. Notification requests are
            // then queued in the order shown, one per characteristic.
            connectionRetries = 0;

            switch (getDeviceType()) {
                case Devices.COLOR_MUSE: {
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.BUTTON));
                }
                break;

                case Devices.THERMA_2: {
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.BUTTON_THERMA));
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.TEMPERATURE));
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.TEMPERATURE_PROBE));
                }
                break;
                case Devices.SPECTRO:
                case Devices.COLOR_MUSE_PRO: {
                    // The extra false is passed as the operation's isIndicate argument for the
                    // error characteristic only.
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.ERROR_NOTIFICATION, false));
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.SPECTRAL_SCAN));
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), Characteristics.BUTTON));
                }
                break;
            }

        } else {
            // A connected device lacking the expected service is disconnected and reported as a
            // failed initialization.
            disconnect(gatt.getDevice());
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION, status, this));
            Log.d("com.welnemex.therma", "found no muse service");
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Log.d("com.welnemex.therma", String.format("mtu changed: " + mtu + " status: " + status));

        // Only SPECTRO has a minimum MTU: below 68 it posts a failed-initialization event with
        // status -10. Nothing else happens, and no operation is completed here.
        if(getDeviceType()==Devices.SPECTRO && mtu<68){
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), ConnectionStateChangedEvent.STATE_FAILED_INITIALIZATION, -10, this));
            return;
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The waiter is notified before the device callback runs, so get() can return while
            // that callback is still working.
            synchronized (mStatusCode) {
                mStatusCode.set(status);
                mStatusCode.notify();
            }
            mCallback.onCharacteristicRead(gatt, characteristic, status);
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicRead", e);
        } finally {
            // Runs even when the device callback throws, so a faulty handler cannot stall the
            // operation queue.
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                   BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Here the operation is completed before the device callback runs, and the callback
        // receives this controller.
        OperationManager.operationComplete();
        mCallback.onDescriptorWrite(this, gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
        try {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mCallback.onCharacteristicWrite(gatt, characteristic, status);

            // A write refused with GATT_WRITE_NOT_PERMITTED also refreshes the device cache.
            if(status==BluetoothGatt.GATT_WRITE_NOT_PERMITTED){
                BlueRadUtil.refreshDeviceCache(gatt);
            }
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicWrite", e);
        } finally {
            OperationManager.operationComplete();
        }
    }

    /**
     * Notifications are not queued operations, so no operationComplete() follows. Exceptions are
     * logged so they do not leave the callback.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        try {
            mCallback.onCharacteristicChanged(gatt, characteristic);
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "error in onCharacteristicChanged", e);
        }
    }

    /**
     * Device-type codes passed to GenericBluetoothGattCallbacks.create and matched in the
     * discovery switch.
     */
    public interface Devices {
        int COLOR_MUSE = 0;
        int THERMA_2 = 1;
        int SPECTRO = 2;
        int COLOR_MUSE_PRO = 3;
    }

    private final int mDeviceType;
    /**
     * Chosen once per controller from the device type; it supplies the service UUID and handles
     * characteristic data.
     */
    private final com.welnemex.therma.controllers.callbacks.BluetoothGattCallback mCallback;
}
