/*
 * Drives one color sensor over Bluetooth LE through BluetoothLeService and reports results to an
 * IDeviceListener on the main thread. Construction disconnects the previous instance, binds the
 * service and registers a local broadcast receiver; the binding callback then starts the GATT
 * connect. After discovery, setupServices fills two stacks, which readNextCharacteristic and
 * enableNextNotification drain one GATT request per call until the device is marked ready.
 * handleBroadcast stores each returned value by characteristic UUID, polls measurement status
 * until it reads "FF" and then triggers a measurement, and turns the calibration notification into
 * an XYZ result.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * Represents a Nix device. Creating a new instance disconnects the previously created one.
 */
public class NixDevice {

    /**
     * Shared by all instances. It is held weakly so an instance the app no longer references can
     * be collected, and it is used to disconnect the old instance when a new one is created.
     */
    private static WeakReference<NixDevice> lastDevice;
    IDeviceListener listener;
    /**
     * Bound to the main looper in initialize; every listener notification is posted through it.
     */
    Handler handler;
    Context context;
    String address;
    private boolean measurementReady;
    private byte[] calibrationBlockA;
    private byte[] calibrationBlockB;
    private byte[] calibrationBlockC;
    private int[] calibrationValues;
    private int batteryStatus;
    private boolean usbConnected;
    private String manufacturer;
    private String firmwareRevision;
    private String hardwareRevision;
    private String softwareRevision;
    String serialNumber;
    /**
     * Both are stacks, so pop takes the most recently added item, and requests go out in the
     * reverse of the order setupServices adds them.
     */
    private Stack<BluetoothGattCharacteristic> notifyQueue = new Stack<>();
    private Stack<BluetoothGattCharacteristic> readQueue = new Stack<>();
    BluetoothLeService service;
    private ServiceConnection serviceConnection = new DeviceServiceConnection(this);
    final BroadcastReceiver receiver = new NixDeviceReceiver(this);
    /**
     * Set only by enableNextNotification once both stacks are drained; runScan refuses to start
     * before that.
     */
    boolean ready = false;

    public NixDevice(Context context, BluetoothDevice device, IDeviceListener deviceListener) {
        this.initialize(context, device.getAddress(), deviceListener);
    }

    /**
     * @param context        Context to bind the BluetoothLEService from
     * @param address        bluetooth address of the device
     * @param deviceListener listener that interacts with device
     */
    public NixDevice(Context context, String address, IDeviceListener deviceListener) {
        this.initialize(context, address, deviceListener);
    }

    /**
     * Masking removes sign extension, so byte -1 becomes 255 rather than -1.
     */
    private int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads the pair as little-endian. For example, low 0x34 and high 0x12 give 0x34 + 0x1200 =
     * 0x1234, which is 4660.
     */
    private int toUnsignedShort(byte low, byte high) {
        return toUnsigned(low) + (toUnsigned(high) << 8);
    }

    /**
     * Issues one read per call, and calling again steps through the stack. An empty stack hands
     * over to notification setup.
     */
    final void readNextCharacteristic() {
        if (readQueue.isEmpty()) {
            this.enableNextNotification();
        } else {
            BluetoothGattCharacteristic characteristic = readQueue.pop();
            this.service.readCharacteristic(characteristic);
        }

    }

    /**
     * Enables notification locally at once. The descriptor write that tells the device is deferred
     * to enableNextNotification.
     */
    private void queueNotification(BluetoothGattCharacteristic characteristic) {
        service.setNotification(characteristic, true);
        notifyQueue.add(characteristic);
    }

    /**
     * A false return from bindService means the service could not be bound, and this is raised as
     * a RuntimeException rather than left silent.
     */
    private void bindService(Context context) {
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        if (!context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("Can't start " + BluetoothLeService.class.getSimpleName() + ". Did you forgot to declare it in manifest?");
        }
    }

    /**
     * Fields are set before binding and registering, because the service connection and the
     * receiver read address, listener and handler.
     */
    private void initialize(Context context, String address, IDeviceListener deviceListener) {
        this.context = context;
        this.address = address;
        this.listener = deviceListener;
        this.handler = new Handler(this.context.getMainLooper());
        // get() is checked because the earlier instance may already have been collected.
        if (NixDevice.lastDevice != null && NixDevice.lastDevice.get() != null) {
            NixDevice.lastDevice.get().disconnect();
        }

        NixDevice.lastDevice = new WeakReference<>(this);
        bindService(context);
        this.registerReceiver();
    }

    /**
     * uuid is the characteristic UUID string from the broadcast's EXTRA_UUID.
     */
    void handleBroadcast(String uuid, Intent intent) {
        // Each case stores the value of one characteristic, and UUIDs not listed are ignored.
        switch (uuid) {
            case "00002a19-0000-1000-8000-00805f9b34fb":
                // The hex text is read as a base-16 number: "64" gives 100, and "FF" gives 255,
                // which is clamped to 100.
                this.batteryStatus = Integer.parseInt(intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX"), 16);
                if (this.batteryStatus > 100) {
                    this.batteryStatus = 100;
                }

                handler.post(new BatteryNotifier(this));
                break;
            case "00002a26-0000-1000-8000-00805f9b34fb":
                this.firmwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a27-0000-1000-8000-00805f9b34fb":
                this.hardwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a29-0000-1000-8000-00805f9b34fb":
                this.manufacturer = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a28-0000-1000-8000-00805f9b34fb":
                this.softwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "bebc400b-c4ba-e4a6-4422-dbb176d3a537":
                this.calibrationBlockA = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400c-c4ba-e4a6-4422-dbb176d3a537":
                this.calibrationBlockB = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400d-c4ba-e4a6-4422-dbb176d3a537":
                this.calibrationBlockC = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4002-c4ba-e4a6-4422-dbb176d3a537":
                this.calibrationValues = this.parseCalibration(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                // The calibration notification is the last step of a scan. Its values are combined
                // with the three calibration blocks read during setup.
                finishCalibration();
                break;
            case "bebc4004-c4ba-e4a6-4422-dbb176d3a537":
                // Only the exact text "FF" counts as connected; "00" or any longer value gives
                // false.
                this.usbConnected = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0;
                handler.post(new UsbConnectionNotifier(this));
                break;
            case "bebc4005-c4ba-e4a6-4422-dbb176d3a537":
                String status = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX");
                // When the status is not "FF", triggerMeasurement reads this same characteristic
                // again. That read returns to this case, so polling repeats until it reads "FF"
                // and the measurement is triggered.
                this.measurementReady = status.compareTo("FF") == 0;
                triggerMeasurement();
                break;
            case "bebc400e-c4ba-e4a6-4422-dbb176d3a537":
                this.serialNumber = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX");
                break;
        }

    }

    /**
     * With a null list nothing is queued and no requests start.
     */
    void setupServices(List<BluetoothGattService> services) {
        if (services == null)
            return;
        for (BluetoothGattService gattService : services) {
            final String uuid = gattService.getUuid().toString();
            BluetoothGattCharacteristic characteristic;

            // In each known service, the last characteristic fetched is pushed onto readQueue
            // after the switch. So battery level gets both a notification and a read, device
            // information gets four reads, and the sensor service gets two notifications and four
            // reads. Other services skip that push through continue.
            switch (uuid) {
                case "0000180f-0000-1000-8000-00805f9b34fb":
                    characteristic = gattService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                    this.queueNotification(characteristic);
                    break;
                case "0000180a-0000-1000-8000-00805f9b34fb":
                    characteristic = gattService.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                    this.readQueue.add(characteristic);
                    characteristic = gattService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                    this.readQueue.add(characteristic);
                    characteristic = gattService.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                    this.readQueue.add(characteristic);
                    characteristic = gattService.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                    break;

                case "bebc4000-c4ba-e4a6-4422-dbb176d3a537":
                    characteristic = gattService.getCharacteristic(UUID.fromString("bebc4004-c4ba-e4a6-4422-dbb176d3a537"));
                    this.queueNotification(characteristic);
                    characteristic = gattService.getCharacteristic(UUID.fromString("bebc4002-c4ba-e4a6-4422-dbb176d3a537"));
                    this.queueNotification(characteristic);
                    characteristic = gattService.getCharacteristic(UUID.fromString("bebc400b-c4ba-e4a6-4422-dbb176d3a537"));
                    this.readQueue.add(characteristic);
                    characteristic = gattService.getCharacteristic(UUID.fromString("bebc400c-c4ba-e4a6-4422-dbb176d3a537"));
                    this.readQueue.add(characteristic);
                    characteristic = gattService.getCharacteristic(UUID.fromString("bebc400d-c4ba-e4a6-4422-dbb176d3a537"));
                    this.readQueue.add(characteristic);
                    characteristic = gattService.getCharacteristic(UUID.fromString("bebc400e-c4ba-e4a6-4422-dbb176d3a537"));
                    break;
                default:
                    continue;
            }

            this.readQueue.add(characteristic);
        }

        // Starts the request chain. With nothing queued, it falls through to the notification step
        // and then to marking the device ready.
        this.readNextCharacteristic();
    }

    /**
     * Writes one byte to the scan-control characteristic: runScan writes 0xFF and
     * finishCalibration writes 0x00.
     */
    private void writeScanControl(boolean start) {
        UUID uuidService = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        UUID uuidChar = UUID.fromString("bebc4003-c4ba-e4a6-4422-dbb176d3a537");
        BluetoothGattService s = this.service.getService(uuidService);
        BluetoothGattCharacteristic c = s.getCharacteristic(uuidChar);
        if (start) {
            // FORMAT_UINT8: a single byte, 0xFF or 0x00, is written at offset 0.
            c.setValue(255, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else {
            c.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }

        // WRITE_TYPE_DEFAULT: the device acknowledges, and onCharacteristicWrite reports the
        // result.
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        this.service.writeCharacteristic(c);
    }

    /**
     * Reads four little-endian 16-bit values and discards the first. The array needs at least 8
     * bytes, or ByteBuffer throws BufferUnderflowException.
     */
    private int[] parseCalibration(byte[] arr) {
        ByteBuffer buf = ByteBuffer.wrap(arr);
        // the first value is skipped
        this.toUnsignedShort(buf.get(), buf.get());
        int[] values = new int[3];
        values[0] = this.toUnsignedShort(buf.get(), buf.get());
        // The second value goes to index 2 and the third to index 1. For example, pairs 10, 20 and
        // 30 after the skipped one give {10, 30, 20}.
        values[2] = this.toUnsignedShort(buf.get(), buf.get());
        values[1] = this.toUnsignedShort(buf.get(), buf.get());
        return values;
    }

    /**
     * Each call runs ReconnectCheckTask on a new plain thread, off the main looper.
     */
    final void startBackgroundTask() {
        Thread t = new Thread(new ReconnectCheckTask(this));
        t.start();
    }

    final void onControlChanged(String uuid, Intent intent) {
        byte match = -1;
        // The hash case only pre-filters and the equals check decides. Both paths fall through to
        // the inner switch, where match stays -1 for any other UUID.
        switch (uuid.hashCode()) {
            case 1155523466:
                if (uuid.equals("bebc4003-c4ba-e4a6-4422-dbb176d3a537")) {
                    match = 0;
                }
            default:
                switch (match) {
                    case 0:
                        String data = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX");
                        // contains matches "FF" anywhere in the hex, as in "FF" or "00FF". new
                        // Handler() binds to the calling thread's looper, so this must run on a
                        // looper thread; DeviceStartTask runs 500 ms later.
                        if (data.contains("FF")) {
                            new Handler().postDelayed(new DeviceStartTask(this), 500L);
                        }
                    default:
                }
        }
    }

    /**
     * Writes the standard client configuration descriptor with the enable-notification value so
     * the device starts sending. Each call makes one write, and an empty stack marks the device
     * ready and notifies the listener.
     */
    final void enableNextNotification() {
        if (this.notifyQueue.isEmpty()) {
            this.ready = true;
            this.notifyReady();
        } else {
            BluetoothGattCharacteristic characteristic = this.notifyQueue.pop();
            UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.service.writeDescriptor(descriptor);
        }

    }

    private void notifyReady() {
        this.handler.post(new DeviceReadyNotifier(this));
    }

    final void readMeasurementStatus() {
        // Cleared before the read so a stale true cannot trigger a measurement; the fresh status
        // comes back through handleBroadcast.
        this.measurementReady = false;
        UUID uuid = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        UUID uuidChar = UUID.fromString("bebc4005-c4ba-e4a6-4422-dbb176d3a537");
        BluetoothGattService s = this.service.getService(uuid);
        BluetoothGattCharacteristic c = s.getCharacteristic(uuidChar);
        this.service.readCharacteristic(c);
    }

    /**
     * Once the status reads ready, writes 0xFF to the measurement characteristic with an
     * acknowledged write.
     */
    private void triggerMeasurement() {
        if (!this.measurementReady) {
            this.readMeasurementStatus();
        } else {
            UUID uuidService = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
            UUID uuidChar = UUID.fromString("bebc4001-c4ba-e4a6-4422-dbb176d3a537");
            BluetoothGattService s = this.service.getService(uuidService);
            BluetoothGattCharacteristic c = s.getCharacteristic(uuidChar);
            c.setValue(255, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            this.service.writeCharacteristic(c);
        }

    }

    /**
     * Turns scan control off before reporting. Each component is divided by 100, so 95.047 becomes
     * 0.95047, and the result is posted to the main thread.
     */
    private void finishCalibration() {
        this.writeScanControl(false);
        double[] xyz = ColorUtils.calibrateXYZ(this.calibrationValues, this.calibrationBlockA, this.calibrationBlockB, this.calibrationBlockC);
        xyz[0] /= 100.0D;
        xyz[1] /= 100.0D;
        xyz[2] /= 100.0D;
        this.handler.post(new ScanCompleteNotifier(this, xyz));
    }

    private void registerReceiver() {
        // Registered on the local broadcast manager because BluetoothLeService sends only local
        // broadcasts.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, createIntentFilter());
    }

    /**
     * The action strings must match those ServiceGattCallback passes to the service.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_READ");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHANGED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE");
        return intentFilter;
    }

    /**
     * Method tries to disconnect device
     */
    public void disconnect() {
        // Each step has its own try so a failure in one still lets the others run; for example,
        // service is null if binding never completed. The listener is notified in every case.
        try {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
        } catch (Exception ignored) {
        }

        try {
            this.service.disconnect();
        } catch (Exception ignored) {
        }

        try {
            this.context.unbindService(this.serviceConnection);
        } catch (Exception ignored) {
        }

        this.handler.post(new DisconnectNotifier(this));
    }

    /**
     * @return Bluetooth device address
     */
    public String getAddress() {
        return this.address;
    }

    /**
     * @return battery status in %
     */
    public int getBatteryStatus() {
        return this.batteryStatus;
    }

    /**
     * @return Returns the firmware revision.
     */
    public String getFirmwareRevision() {
        return this.firmwareRevision;
    }

    /**
     * @return Returns the hardware revision.
     */
    public String getHardwareRevision() {
        return this.hardwareRevision;
    }

    /**
     * @return Returns the manufacturer name.
     */
    public String getManufacturer() {
        return this.manufacturer;
    }

    /**
     * @return Device serial number
     */
    public String getSerialNumber() { return this.serialNumber; }

    /**
     * @return Returns the software revision.
     */
    public String getSoftwareRevision() {
        return this.softwareRevision;
    }

    /**
     * @return Returns the programmable usb status.
     */
    public boolean isUsbConnected() {
        return this.usbConnected;
    }

    /**
     * Method is used to run the scan.
     */
    public void runScan() {
        // ready is set only after the setup stacks are drained, so an early call fails fast.
        if (!this.ready) {
            throw new RuntimeException("Device not ready. Wait for IDevice.onDeviceReady() callback ");
        } else {
            // The scan then runs asynchronously, and finishCalibration posts the result later.
            this.writeScanControl(true);
        }
    }
}
