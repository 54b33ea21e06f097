// Simulated Nix reader (a device stand-in) for the Robolectric host of the start and the tests: a Bluetooth LE device
// named "Nix Pro" that advertises to the adapter's LE scans, accepts a GATT connection, offers the Battery, Device
// Information and Nix services, and measures the one sample colour (CIE Lab, D50/2 degrees) it is pointed at.
package nixreader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import gattlink.GattLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Its sensor turns the sample into three raw counts, SENSOR times the sample's XYZ (D50, Y 0-100); its calibration
 * blocks hold the inverse of SENSOR in the layout ColorUtils.calibrateXYZ reads, so that calibrating the counts gives
 * the sample back, within rounding. Its serial is its address's six bytes. Use it on the main thread of a Robolectric
 * sandbox; the scan sees it only while Bluetooth is on.
 */
public final class SimulatedNixReader {
    public static final String NAME = "Nix Pro";
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final String NIX = "-c4ba-e4a6-4422-dbb176d3a537";
    private static final UUID CCCD = UUID.fromString("00002902" + BASE);
    private static final double[] WHITE = {96.422, 100, 82.521};
    /** Raw counts per unit of X, Y and Z on each of the three channels, with some cross-talk. */
    private static final double[][] SENSOR = {{480, 60, 30}, {40, 500, 40}, {20, 60, 560}};

    private final BluetoothDevice device;
    private final int rssi;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothGattCharacteristic> table = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private double[] lab;
    private int battery = 90;
    private boolean usb;

    /**
     * Puts a reader in range at this address (upper-case, colon-separated): from now on it advertises every second
     * with this signal strength and accepts each connection to its address.
     */
    public SimulatedNixReader(String address, int rssi, double l, double a, double b) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.rssi = rssi;
        pointAt(l, a, b);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        advertise();
    }

    /** The sample the next measurement reads. */
    public void pointAt(double l, double a, double b) {
        lab = new double[]{l, a, b};
    }

    public void setBattery(int percent) {
        battery = percent;
        send("00002a19" + BASE, new byte[]{(byte) percent});
    }

    public void setUsb(boolean connected) {
        usb = connected;
        send("bebc4004" + NIX, new byte[]{(byte) (connected ? 0xFF : 0)});
    }

    private void advertise() {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            byte[] name = NAME.getBytes();
            byte[] record = ByteBuffer.allocate(name.length + 2).put((byte) (name.length + 1)).put((byte) 9).put(name).array();
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                scan.onLeScan(device, rssi, record);
            }
        }
        handler.postDelayed(this::advertise, 1000);
    }

    /** Runs inside connectGatt: offers the GATT table, and connects once connectGatt has returned. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new GattLink(app, 0, this::written));
        table.clear();
        BluetoothGattService service = service(gatt, "0000180f");
        add(service, "00002a19" + BASE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, battery);
        service = service(gatt, "0000180a");
        add(service, "00002a26" + BASE, 0, "2.1.0");
        add(service, "00002a27" + BASE, 0, "1.3");
        add(service, "00002a28" + BASE, 0, "1.0.4");
        add(service, "00002a29" + BASE, 0, "Simulated reader");
        service = new BluetoothGattService(UUID.fromString("bebc4000" + NIX), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(gatt).addDiscoverableService(service);
        add(service, "bebc4001" + NIX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        add(service, "bebc4002" + NIX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[8]);
        add(service, "bebc4003" + NIX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        add(service, "bebc4004" + NIX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, usb ? 0xFF : 0);
        add(service, "bebc4005" + NIX, 0, 0);
        for (int i = 0; i < 3; i++) {
            add(service, "bebc400" + "bcd".charAt(i) + NIX, 0, block(i));
        }
        byte[] serial = new byte[6];
        for (int i = 0; i < 6; i++) {
            serial[i] = (byte) Integer.parseInt(device.getAddress().substring(3 * i, 3 * i + 2), 16);
        }
        add(service, "bebc400e" + NIX, 0, serial);
        handler.post(gatt::connect);
    }

    private static BluetoothGattService service(BluetoothGatt gatt, String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid + BASE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(gatt).addDiscoverableService(service);
        return service;
    }

    /** Adds a characteristic holding value (a byte, text or bytes); each one but the writable ones can be read. */
    private void add(BluetoothGattService service, String uuid, int properties, Object value) {
        if (properties != BluetoothGattCharacteristic.PROPERTY_WRITE) {
            properties |= BluetoothGattCharacteristic.PROPERTY_READ;
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.setValue(value instanceof Integer ? new byte[]{(byte) (int) (Integer) value}
                : value instanceof String ? ((String) value).getBytes() : (byte[]) value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        }
        service.addCharacteristic(c);
        table.put(uuid, c);
    }

    /** Sends a notification, if the app has enabled them on that characteristic. */
    private void send(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = table.get(uuid);
        if (c != null && shadowOf(gatt).isConnected()
                && Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        }
    }

    /** The app wrote c: FF or 00 to scan control switches measuring on or off; FF to the trigger measures. */
    private void written(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        if (c.getUuid().toString().equals("bebc4003" + NIX)) {
            table.get("bebc4005" + NIX).setValue(value.clone());
        } else if (c.getUuid().toString().equals("bebc4001" + NIX) && value[0] == (byte) 0xFF) {
            handler.post(() -> send("bebc4002" + NIX, measurement()));
        }
    }

    /** Four little-endian uint16: a zero, then channels 0, 2 and 1. */
    private byte[] measurement() {
        double fy = (lab[0] + 16) / 116;
        double[] f = {fy + lab[1] / 500, fy, fy - lab[2] / 200};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = WHITE[i] * (f[i] > 6.0 / 29 ? f[i] * f[i] * f[i] : 3 * (6.0 / 29) * (6.0 / 29) * (f[i] - 4.0 / 29));
        }
        ByteBuffer value = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0);
        for (int channel : new int[]{0, 2, 1}) {
            double count = 0;
            for (int j = 0; j < 3; j++) {
                count += SENSOR[channel][j] * xyz[j];
            }
            value.putShort((short) Math.max(0, Math.min(65535, Math.round(count))));
        }
        return value.array();
    }

    /** Calibration block i: row i of SENSOR's inverse, three little-endian float32. */
    private static byte[] block(int i) {
        double det = 0;
        for (int j = 0; j < 3; j++) {
            det += SENSOR[0][j] * cofactor(0, j);
        }
        ByteBuffer row = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        for (int j = 0; j < 3; j++) {
            row.putFloat((float) (cofactor(j, i) / det));
        }
        return row.array();
    }

    private static double cofactor(int i, int j) {
        return SENSOR[(i + 1) % 3][(j + 1) % 3] * SENSOR[(i + 2) % 3][(j + 2) % 3]
                - SENSOR[(i + 1) % 3][(j + 2) % 3] * SENSOR[(i + 2) % 3][(j + 1) % 3];
    }
}
