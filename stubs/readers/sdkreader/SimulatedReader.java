// Simulated Spectro, ColorMuse Pro and Therma readers (device stand-ins) for the Robolectric host of the start and the
// tests: a Bluetooth LE device of one kind that advertises to the LE scanner, accepts a GATT connection, offers its
// kind's service and answers the SDK's reads, writes and notifications. Spectro and Pro measure the sample they are
// pointed at through the optics described in stubs/server-data/spectro/models.properties, which the model package the
// server stand-in serves inverts; Therma reports temperatures.
package sdkreader;

import static com.welnemex.therma.controllers.BluetoothLeService.Characteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import gattlink.GattLink;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Spectro and Pro: channel i (band 400+10i nm) reads gain_i * (d_i R_i + leakage * d_(i-1) R_(i-1)) of the sample's
 * reflectance R, where d is this reader's LED drift, which the model leaves to the white-tile correction; a scan with
 * nothing in front reports error code 04. Its stored white reference is its reading of the white tile; a written one
 * counts as a calibration. Use it on the main thread of a Robolectric sandbox; the scan sees it while Bluetooth is on.
 */
public final class SimulatedReader {
    /** Type code, advertised service, name. */
    public enum Kind {
        THERMA(1, "0b2785a6-b86f-4ccd-8385-accb93fc6988", "Therma"),
        SPECTRO(2, "89504ca4-c879-446f-a10e-f6c2da131d41", "Spectro"),
        PRO(3, "ff5b4221-2321-4edc-8946-d53d1fc684e5", "ColorMuse Pro");

        final int type;
        final UUID service;
        final String name;

        Kind(int type, String service, String name) {
            this.type = type;
            this.service = UUID.fromString(service);
            this.name = name;
        }
    }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int BANDS = 32;

    private final Kind kind;
    private final BluetoothDevice device;
    private final int rssi;
    private final Properties optics = new Properties();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothGattCharacteristic> table = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private double[] sample;
    private int lifetime = 240;
    private int lastCalibrated = 200;
    private double volts = 3.95;
    private double celsius = 21.5;
    private boolean scanCounts = true;

    /** Puts a reader in range at this address (upper-case, colon-separated), advertising with this signal strength. */
    public SimulatedReader(Kind kind, String address, int rssi) {
        this.kind = kind;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("stubserver.data", "stubs/server-data"),
                "spectro", "models.properties"), StandardCharsets.UTF_8)) {
            optics.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(device).setName(kind.name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, 0));
    }

    /** Flags, the kind's 128-bit service, its name and, for Spectro and Pro, company 0x02FF's product model (2: Pro). */
    private byte[] advertisement() {
        byte[] name = kind.name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + name.length + 5).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 1, 6, 17, 7})
                .putLong(kind.service.getLeastSignificantBits()).putLong(kind.service.getMostSignificantBits())
                .put((byte) (name.length + 1)).put((byte) 9).put(name);
        if (kind != Kind.THERMA) {
            record.put(new byte[]{4, (byte) 0xFF, (byte) 0xFF, 2, (byte) (kind == Kind.PRO ? 2 : 1)});
        }
        return Arrays.copyOf(record.array(), record.position());
    }

    /** The sample the next scan reads, in Lab (D50/2 degrees). */
    public void pointAt(double l, double a, double b) {
        sample = reflectance(new double[]{l, a, b});
    }

    /** The sample the next scan reads as its reflectance, 400..710 nm in 10 nm steps; null: nothing in front. */
    public void pointAt(double[] reflectance) {
        sample = reflectance;
    }

    /** The reflectance of the calibration tile (white, green or blue) that the model package names. */
    public double[] tile(String name) {
        return Arrays.stream(optics.getProperty("tile." + name).split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    /** Spectro, Pro: firmware older than the scan counts, without their characteristic; before the connection. */
    public void withoutScanCounts() {
        scanCounts = false;
    }

    public void setBattery(double volts) {
        this.volts = volts;
        value(BATTERY, battery());
    }

    public void setCharging(boolean charging, boolean complete) {
        value(STATUS_CHARGING, new byte[]{(byte) (complete ? 1 : 0), (byte) (charging ? 1 : 0)});
    }

    /** Spectro, Pro: a button notification. Therma: its button sends a reading of the temperature. */
    public void pressButton() {
        if (kind == Kind.THERMA) {
            send(BUTTON_THERMA, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).putInt(milli(celsius)).put((byte) 1).array());
        } else {
            send(BUTTON, new byte[]{1});
        }
    }

    /** Therma: a new temperature of the unit, or of its probe, notified. */
    public void setTemperature(double celsius, boolean probe) {
        byte[] value = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(milli(celsius)).array();
        if (!probe) {
            this.celsius = celsius;
        }
        value(PREVIOUS_READING, ByteBuffer.allocate(5).put(value).put((byte) (probe ? 'P' : 'I')).array());
        send(probe ? TEMPERATURE_PROBE : TEMPERATURE, value);
    }

    private static int milli(double celsius) {
        return (int) Math.round(celsius * 1000);
    }

    /** Runs inside connectGatt: offers the GATT table, and connects once connectGatt has returned. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new GattLink(app, 20, this::written));
        shadowOf(gatt).setRssi(rssi);
        table.clear();
        BluetoothGattService service = new BluetoothGattService(kind.service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(gatt).addDiscoverableService(service);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        add(service, BATTERY, read, battery());
        add(service, STATUS_CHARGING, read, new byte[2]);
        add(service, FIRMWARE_VERSION, read, new byte[]{2, 3});
        byte[] serial = new byte[6];
        for (int i = 0; i < 6; i++) {
            serial[i] = (byte) Integer.parseInt(device.getAddress().substring(3 * i, 3 * i + 2), 16);
        }
        add(service, SERIAL, read, serial);
        add(service, CONNECTION_CONFIRM, write, new byte[1]);
        if (kind == Kind.THERMA) {
            add(service, BUTTON_THERMA, notify, new byte[5]);
            byte[] temperature = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(milli(celsius)).array();
            add(service, TEMPERATURE, notify | read, temperature);
            add(service, TEMPERATURE_PROBE, notify | read, temperature);
            add(service, PREVIOUS_READING, read, ByteBuffer.allocate(5).put(temperature).put((byte) 'I').array());
            add(service, TEMPERATURE_SCALE, read | write, new byte[]{'C'});
            add(service, OLED_CONTROL, read | write, new byte[]{1});
        } else {
            add(service, ERROR_NOTIFICATION, notify, new byte[1]);
            add(service, SPECTRAL_SCAN, write | notify, new byte[1]);
            add(service, BUTTON, notify, new byte[1]);
            if (scanCounts) {
                add(service, SPECTRO_SCAN_COUNTS, read, counts());
            }
            ByteBuffer white = ByteBuffer.allocate(2 * BANDS);
            for (double v : sense(tile("white"))) {
                white.putChar((char) Math.round((v - 0.2) * 65535));
            }
            add(service, CALIBRATION_CORRECTION_FACTOR, read | write, white.array());
        }
        handler.post(gatt::connect);
    }

    private void add(BluetoothGattService service, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        service.addCharacteristic(c);
        table.put(uuid, c);
    }

    private void value(String uuid, byte[] value) {
        if (table.containsKey(uuid)) {
            table.get(uuid).setValue(value);
        }
    }

    /** Sends a notification, if the app has enabled notifications or indications on that characteristic. */
    private void send(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = table.get(uuid);
        byte[] enabled = c == null ? null : c.getDescriptor(CCCD).getValue();
        if (shadowOf(gatt).isConnected() && enabled != null && enabled[0] != 0) {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        }
    }

    /** ADC count of the battery voltage: volts = count * 3300 / 4096 * k / 1000, k 2.06 for Spectro, else 2. */
    private byte[] battery() {
        double k = kind == Kind.SPECTRO ? 2.06 : 2.0;
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) Math.round(volts * 1000 * 4096 / 3300 / k)).array();
    }

    private byte[] counts() {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(lifetime).putInt(lastCalibrated).array();
    }

    /** The app wrote c: a " " to the spectral scan measures; a white reference written is a calibration. */
    private void written(BluetoothGattCharacteristic c) {
        String uuid = c.getUuid().toString();
        if (uuid.equals(SPECTRAL_SCAN)) {
            handler.post(this::scan);
        } else if (uuid.equals(CALIBRATION_CORRECTION_FACTOR)) {
            lastCalibrated = lifetime;
            value(SPECTRO_SCAN_COUNTS, counts());
        }
    }

    private void scan() {
        if (sample == null) {
            send(ERROR_NOTIFICATION, new byte[]{4});
            return;
        }
        lifetime++;
        value(SPECTRO_SCAN_COUNTS, counts());
        ByteBuffer value = ByteBuffer.allocate(2 * BANDS);
        for (double v : sense(sample)) {
            value.putChar((char) Math.max(0, Math.min(65535, Math.round(v * 65535))));
        }
        send(SPECTRAL_SCAN, value.array());
    }

    /** The 32 channels' readings of a reflectance; this reader's LED is 3% weak in the blue, 1% strong in the red. */
    private double[] sense(double[] reflectance) {
        double leakage = Double.parseDouble(optics.getProperty("leakage"));
        double first = Double.parseDouble(optics.getProperty("gain.first"));
        double last = Double.parseDouble(optics.getProperty("gain.last"));
        double[] lit = new double[BANDS];
        double[] sense = new double[BANDS];
        for (int i = 0; i < BANDS; i++) {
            lit[i] = (0.97 + 0.04 * i / (BANDS - 1)) * reflectance[i];
            sense[i] = (first + (last - first) * i / (BANDS - 1)) * (lit[i] + (i > 0 ? leakage * lit[i - 1] : 0));
        }
        return sense;
    }

    /**
     * A smooth reflectance with that Lab (D50/2 degrees): R = 1/2 + x / (2 sqrt(1 + x^2)), x a quadratic in the
     * wavelength, its three coefficients found by Newton's method.
     */
    static double[] reflectance(double[] lab) {
        double[] c = new double[3];
        for (int step = 0; step < 100; step++) {
            double[] at = lab(curve(c));
            double[][] j = new double[3][4];
            for (int k = 0; k < 3; k++) {
                double[] moved = c.clone();
                moved[k] += 1e-6;
                double[] there = lab(curve(moved));
                for (int i = 0; i < 3; i++) {
                    j[i][k] = (there[i] - at[i]) / 1e-6;
                    j[i][3] = at[i] - lab[i];
                }
            }
            double det = det(j, 0, 1, 2);
            for (int k = 0; k < 3; k++) {
                int[] col = {0, 1, 2};
                col[k] = 3;
                c[k] -= Math.max(-1, Math.min(1, det(j, col[0], col[1], col[2]) / det));
            }
        }
        return curve(c);
    }

    private static double[] curve(double[] c) {
        double[] r = new double[BANDS];
        for (int i = 0; i < BANDS; i++) {
            double t = (i - 15.5) / 15.5;
            double x = c[0] + c[1] * t + c[2] * t * t;
            r[i] = 0.5 + x / (2 * Math.sqrt(1 + x * x));
        }
        return r;
    }

    private static double[] lab(double[] reflectance) {
        LabColor lab = new SpectralCurve(reflectance, 400, 10).toLab(Illuminants.D50, Observer.TWO_DEGREE);
        return new double[]{lab.getL(), lab.getA(), lab.getB()};
    }

    private static double det(double[][] m, int a, int b, int c) {
        return m[0][a] * (m[1][b] * m[2][c] - m[1][c] * m[2][b]) - m[0][b] * (m[1][a] * m[2][c] - m[1][c] * m[2][a])
                + m[0][c] * (m[1][a] * m[2][b] - m[1][b] * m[2][a]);
    }
}
