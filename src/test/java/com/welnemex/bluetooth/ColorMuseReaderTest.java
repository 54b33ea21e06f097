/*
 * Runs the SDK's ColorMuse connection flow under Robolectric against a SimulatedColorMuse and a
 * StubServer that serves its calibration. Setup resets HostContext, starts the server, prepares
 * keys and Realm, and enables the shadow Bluetooth adapter. It then places a reader at RSSI -60
 * pointed at SAMPLE, and creates and binds ConnectionManager with an API key extra. The discover,
 * connect, calibrate and scan helpers hand callbacks to the SDK, then wait in await, which idles
 * the main looper so queued callbacks run. The events list is synchronized because callbacks and
 * the polling test thread both touch it. It records state changes as "state,reason" and errors as
 * "error code", and it is the trace the tests assert on.
 */
package com.welnemex.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.welnemex.RealmManager;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.error.VariableException;
import com.welnemex.util.VariableUtil;

import host.HostContext;
import io.realm.Realm;
import musereader.SimulatedColorMuse;
import stubserver.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's ColorMuse jobs with a simulated ColorMuse in range and the device cloud stand-in serving its calibration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class ColorMuseReaderTest {
    /**
     * The Lab values the simulated reader is pointed at; the reading test expects each scanned
     * component within 0.3 of these.
     */
    private static final double[] SAMPLE = {38.9, 40.8, 23.1};
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private StubServer server;
    private SimulatedColorMuse reader;
    private ConnectionManager manager;
    private ColorInstrument instrument;
    /**
     * Set by the scan callback and polled by the wait in scan().
     */
    private LabColor reading;

    @Before
    public void putReaderInRange() throws Exception {
        HostContext.reset();
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        VariableUtil.setupKeys(app);
        Realm.init(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new SimulatedColorMuse("C0:FF:EE:12:34:56", -60, SAMPLE[0], SAMPLE[1], SAMPLE[2]);
        Intent intent = new Intent(app, ConnectionManager.class).putExtra(ConnectionManager.EXTRA_API_KEY, "b2-demo-access-key");
        manager = Robolectric.buildService(ConnectionManager.class, intent).create().get();
        manager.onBind(intent);
        // Idles the main looper so that whatever the service's create and bind queued there runs
        // before a test uses the manager.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void disconnectAndStopServer() {
        // drops the reads still queued for the reader, which would otherwise run in the next test
        if (instrument != null && instrument.isConnected()) {
            instrument.disconnect();
        }
        server.stop();
    }

    private List<BluetoothDevice> discover() {
        List<BluetoothDevice> found = new ArrayList<>();
        manager.discoverBluetoothDevices(found::addAll, e -> events.add("error " + e.getCode()));
        // Advances the looper by 4 s of simulated time, by which the discovery callback has filled
        // found.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        return found;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s in all, and idles the main looper each pass
        // so callbacks queued there run; on a timeout the assert message shows the recorded
        // events.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    private void connect() throws Exception {
        // Takes the first device listed, which is the strongest reader because discovery lists the
        // strongest first.
        connect(discover().get(0));
    }

    /** Connects to a discovered reader; waits for it to be ready or for an error. */
    private void connect(BluetoothDevice device) throws Exception {
        manager.connect(device, new DeviceConnectionListener() {
            @Override
            public void onStateChange(int state, int reason, Object data) {
                events.add(state + "," + reason);
            }

            @Override
            public void onDeviceReady(ColorInstrument ready) {
                instrument = ready;
            }
        }, e -> events.add("error " + e.getCode()));
        // Ends once onDeviceReady has set instrument or any error was recorded, so a failed
        // connect does not wait out the whole timeout.
        await(() -> instrument != null || events.stream().anyMatch(e -> e.startsWith("error")));
    }

    private boolean calibrate() throws Exception {
        // A one-element array, so the anonymous listener can set the result; null means no answer
        // yet.
        Boolean[] result = new Boolean[1];
        instrument.requestCalibration(new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument i, com.welnemex.color.ColorScan scan) {
                // Feeds the captured calibration reading straight back as the only calibration
                // scan; the second callback reports whether it passed.
                i.setCalibrationScans(Collections.singletonList(scan), (c, calibrated) -> result[0] = calibrated, null);
            }

            @Override
            public void onSpectrumCapture(ColorInstrument i, com.welnemex.color.ColorScan scan) {
            }
        }, e -> events.add("error " + e.getCode()));
        await(() -> result[0] != null);
        return result[0];
    }

    /** Requests the reading of a calibration and puts its raw counts in raw[index]. */
    private void requestRaw(ColorInstrument from, double[][] raw, int index) {
        from.requestCalibration(new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument i, com.welnemex.color.ColorScan scan) {
                raw[index] = scan.getRawColor();
            }

            @Override
            public void onSpectrumCapture(ColorInstrument i, com.welnemex.color.ColorScan scan) {
            }
        }, e -> events.add("error " + e.getCode()));
    }

    private LabColor scan() throws Exception {
        // Both are cleared first, so the wait below ends only on this scan's reading or on a new
        // event.
        reading = null;
        events.clear();
        instrument.requestColorScan(new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument i, com.welnemex.color.ColorScan scan) {
                reading = scan.getAdjustedLabColor(Illuminants.D50, Observer.TWO_DEGREE);
            }

            @Override
            public void onSpectrumCapture(ColorInstrument i, com.welnemex.color.ColorScan scan) {
            }
        }, e -> events.add("error " + e.getCode()));
        // Also ends on any event, so scan() returns null when an error came instead of a reading.
        await(() -> reading != null || !events.isEmpty());
        return reading;
    }

    @Test
    public void discoveryListsColorMusesStrongestFirst() {
        // A second reader at -40, stronger than the -60 reader from setup, must be listed first.
        // Each name ends in the last two octets of its address, for example C0:FF:EE:C3:B2:A1
        // gives ColorMuse-B2A1.
        new SimulatedColorMuse("C0:FF:EE:C3:B2:A1", -40, 50, 0, 0);
        List<String> found = new ArrayList<>();
        for (BluetoothDevice device : discover()) {
            found.add(device.getName());
        }
        assertEquals(List.of("ColorMuse-B2A1", "ColorMuse-3456"), found);
    }

    @Test
    public void connectDownloadsTheCalibrationAndAlignment() throws Exception {
        connect();
        // The exact state trace from the start of the connect to ready. The serial is the reader's
        // address octets in reverse: C0:FF:EE:12:34:56 gives 563412EEFFC0.
        assertEquals(List.of("1,3", "3,4", "4,5", "5,6"), events);
        assertEquals("563412EEFFC0", instrument.getSerial());
        assertEquals("4.0", instrument.getModel());
        assertEquals("01.07", instrument.getFirmwareText(RuntimeEnvironment.getApplication()));
        // The connect must have stored the module info under its serial with batch "12", and an
        // AlignmentUnification under batch key "12", in the device realm.
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
            assertEquals("12", realm.where(ChromaModuleInfo.class).equalTo("serialNumber", "563412EEFFC0").findFirst().getBatch());
            assertNotNull(realm.where(AlignmentUnification.class).equalTo("batchKey", "12").findFirst());
        }
    }

    @Test
    public void calibrationPassesOnTheCapOnlyAndScansNeedIt() throws Exception {
        connect();
        // Before any calibration a scan gives no reading but error 9008. Removing that error from
        // events both checks it and keeps it from ending the calibrate waits below.
        assertTrue(scan() == null && events.remove("error 9008"));
        // Pointed away from the cap, calibration reports false and the instrument stays
        // uncalibrated; it passes only once the reader is on the cap.
        reader.pointAt(20, 0, 0);
        assertFalse(calibrate());
        assertFalse(instrument.isCalibrated());
        reader.setOnCap(true);
        assertTrue(calibrate());
        assertTrue(instrument.isCalibrated());
    }

    @Test
    public void readingOfTheSampleComesBackNearIt() throws Exception {
        connect();
        reader.setOnCap(true);
        calibrate();
        // Scans off the cap after calibrating on it; the adjusted D50, two-degree Lab must be
        // within 0.3 of SAMPLE.
        reader.setOnCap(false);
        LabColor lab = scan();
        assertArrayEquals(SAMPLE, new double[]{lab.getL(), lab.getA(), lab.getB()}, 0.3);
    }

    @Test
    public void aDeviceCloudServerErrorEndsTheConnect() throws Exception {
        // The server fails requests to the device cloud host, so the trace stops after "4,5" with
        // error 9014 and never reaches "5,6".
        server.fail("cdn.device-cloud.example");
        connect();
        assertEquals(List.of("1,3", "3,4", "4,5", "error 9014"), events);
    }

    @Test
    public void eachReadingReachesTheInstrumentOfItsOwnReader() throws Exception {
        // The second reader at -70 is weaker than the setup reader, so connect() reaches the setup
        // reader first; the second reader is then fetched by its address.
        new SimulatedColorMuse("C0:FF:EE:C3:B2:A1", -70, 50, 0, 0);
        connect();
        ColorInstrument first = instrument;
        // Cleared so that the second connect waits for its own instrument rather than seeing the
        // first.
        instrument = null;
        connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:C3:B2:A1"));
        double[][] raw = new double[2][];
        // both wait for a reading: each gets its own reader's
        requestRaw(instrument, raw, 1);
        // Requested in the opposite order to the connects. The raw counts must differ because the
        // two readers point at different colours.
        requestRaw(first, raw, 0);
        await(() -> raw[0] != null && raw[1] != null);
        assertFalse(Arrays.equals(raw[0], raw[1]));
        // The second instrument is left for the @After method to disconnect.
        first.disconnect();
    }

    @Test
    public void batteryChargingButtonErrorCodeAndDisconnect() throws Exception {
        reader.setBattery(60); // before the connect, whose own battery reading may answer the request
        connect();
        reader.setCharging(true, false);
        // Charging is set to (true, false), so the charging listener must report "charging true
        // false", which is what the wait below looks for.
        instrument.requestBattery((i, level, volts) -> events.add("battery " + level));
        instrument.requestChargingIndication((i, complete, charging) -> events.add("charging " + charging + " " + complete));
        instrument.setButtonPressListener(i -> events.add("button"));
        instrument.setDisconnectListener(device -> events.add("disconnected " + device.getName()));
        await(() -> events.contains("charging true false"));
        reader.pressButton();
        // a ColorMuse subscribes to its button only: the error code reaches nothing
        reader.sendError(0x04);
        instrument.disconnect();
        await(() -> events.contains("disconnected ColorMuse-3456"));
        // The first four entries are the connect's states. The rest must come in this order, with
        // nothing from sendError between the button press and the disconnect.
        assertEquals(List.of("battery 60", "charging true false", "button", "disconnected ColorMuse-3456"),
                events.subList(4, events.size()));
        assertFalse(instrument.isConnected());
    }
}
