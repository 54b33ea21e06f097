// Simulated ColorMuse reader (a device stand-in, type 0 of the SDK) for the Robolectric host of the start and the
// tests: a Bluetooth LE device named "ColorMuse-XXXX" that advertises its service to LE scans, accepts a GATT
// connection, answers reads of its battery, charging state, firmware, serial and colour scan, takes the connection
// confirmation, notifies button presses, and measures the one sample colour (CIE Lab, D50/2 degrees) it is pointed at.
package musereader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import stubserver.DeviceCloud;

/**
 * Its counts for a colour are the device cloud's model of its batch (stubserver.DeviceCloud, the data the cloud
 * serves for its serial) times this unit's own channel gains, which calibration on its cap takes out. Its serial is
 * its address's octets reversed. Use it on the main thread of a Robolectric sandbox with Bluetooth on.
 */
public final class SimulatedColorMuse {
    public static final String SERVICE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
    private static final String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
    private static final String SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
    private static final String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
    private static final String CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
    private static final String ERROR = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final double[] GAIN = {0.93, 1.06, 0.98};

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final ScanResult advertisement;
    private final String serial;
    private final DeviceCloud cloud;
    private final Map<String, BluetoothGattCharacteristic> table = new HashMap<>();
    private BluetoothGatt gatt;
    private double[] lab;
    private boolean onCap;
    private byte[] battery = new byte[4];
    private byte[] charging = {0, 0};

    /**
     * Puts a reader in range at this address (upper-case, colon-separated): from now on it advertises every second
     * with this signal strength while not connected.
     */
    public SimulatedColorMuse(String address, int rssi, double l, double a, double b) {
        device = adapter.getRemoteDevice(address);
        StringBuilder reversed = new StringBuilder();
        for (int i = 15; i >= 0; i -= 3) {
            reversed.append(address, i, i + 2);
        }
        serial = reversed.toString();
        try {
            cloud = DeviceCloud.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = "ColorMuse-" + address.substring(12).replace(":", "");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        setBattery(80);
        pointAt(l, a, b);
        UUID service = UUID.fromString(SERVICE);
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        byte[] record = ByteBuffer.allocate(21 + 2 + name.length()).put(new byte[]{2, 1, 6, 17, 7}).put(uuid)
                .put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes()).array();
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        advertise();
    }

    private void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null && (gatt == null || !shadowOf(gatt).isConnected())) {
            for (ScanCallback scan : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
        handler.postDelayed(this::advertise, 1000);
    }

    public String getSerial() {
        return serial;
    }

    /** The sample the next scan reads, when the reader is off its cap. */
    public void pointAt(double l, double a, double b) {
        lab = new double[]{l, a, b};
        measure();
    }

    /** Puts the reader on its calibration cap (true) or back on the sample. */
    public void setOnCap(boolean onCap) {
        this.onCap = onCap;
        measure();
    }

    /** The battery voltage of that charge (3.5 V empty to 4.0 V full), as the ADC count the reader reports. */
    public void setBattery(int percent) {
        int count = (int) Math.ceil((3.5 + percent / 200.0) * 500 * 4096 / 3300);
        battery = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(count).array();
        set(BATTERY, battery);
    }

    public void setCharging(boolean charging, boolean complete) {
        this.charging = new byte[]{(byte) (complete ? 1 : 0), (byte) (charging ? 1 : 0)};
        set(CHARGING, this.charging);
    }

    public void pressButton() {
        send(BUTTON, new byte[]{1});
    }

    /** A device error code (0x01-0x03 calibration or batch missing, 0x04/0x08 scan error), notified if subscribed. */
    public void sendError(int code) {
        send(ERROR, new byte[]{(byte) code});
    }

    /** Six big-endian uint16: the counts of the sample, or of the cap, times this unit's gains. */
    private byte[] scan() {
        double[] counts = onCap ? cloud.capCounts(serial) : cloud.counts(serial, lab);
        ByteBuffer value = ByteBuffer.allocate(6);
        for (int i = 0; i < 3; i++) {
            value.putChar((char) Math.max(0, Math.min(65535, Math.round(counts[i] * GAIN[i]))));
        }
        return value.array();
    }

    private void measure() {
        if (cloud.batch(serial) != null) {
            set(SCAN, scan());
        }
    }

    /** Runs inside connectGatt: offers the GATT table, and connects once connectGatt has returned. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        table.clear();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        add(service, BUTTON, notify, new byte[]{0});
        add(service, ERROR, notify, new byte[]{0});
        add(service, SCAN, read, new byte[6]);
        add(service, BATTERY, read, battery);
        add(service, CHARGING, read, charging);
        add(service, "591eddc9-0ebe-4512-af25-b83ce44d24de", read, new byte[]{1, 7});
        byte[] serialBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            serialBytes[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
        }
        add(service, "06bee248-ac7e-439a-aa35-07a6a500750a", read, serialBytes);
        add(service, "3a796671-b41b-4b54-a929-00f880c8833b", BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[]{0});
        shadowOf(gatt).addDiscoverableService(service);
        measure();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(gatt::connect);
    }

    private void add(BluetoothGattService service, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        service.addCharacteristic(c);
        table.put(uuid, c);
    }

    private void set(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = table.get(uuid);
        if (c != null) {
            c.setValue(value);
        }
    }

    /** Sends a notification, if the app has subscribed to that characteristic. */
    private void send(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = table.get(uuid);
        byte[] subscribed = c == null ? null : c.getDescriptor(CCCD).getValue();
        if (subscribed != null && shadowOf(gatt).isConnected()
                && !Arrays.equals(subscribed, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            c.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
    }
}
