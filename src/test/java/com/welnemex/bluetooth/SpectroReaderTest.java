/*
 * Runs Variable.initialize and its ConnectionManager under Robolectric against SimulatedReader
 * Spectro, ColorMuse Pro and Therma readers and a StubServer. Each test starts from a reset
 * HostContext and a new server, and waits until initialisation has delivered a Variable whose
 * connection manager has its LE service. The seen list gathers what the tests observe: state
 * changes as "state,reason[,data]", error objects, calibration results, and strings from the
 * EventBus subscribers below. Those subscribers record only in tests that register this object.
 * await polls while advancing the main looper in 10 ms steps, and errorCode reads the first
 * VariableException found in seen.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectrumMeasurer;
import com.welnemex.color.ColorScan;
import com.welnemex.color.LabColor;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;

import host.HostContext;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sdkreader.SimulatedReader;
import sdkreader.SimulatedReader.Kind;
import stubserver.StubServer;

/** The SDK's reader jobs with simulated Spectro, ColorMuse Pro and Therma readers and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class SpectroReaderTest {
    /**
     * Each kind has its own address; tests create a reader at an address, then connect to it by
     * that address.
     */
    private static final String SPECTRO = "C0:FF:EE:00:00:02";
    private static final String PRO = "C0:FF:EE:00:00:03";
    private static final String THERMA = "C0:FF:EE:00:00:01";
    private StubServer server;

    /**
     * Holds mixed entries, so tests look things up with contains, instanceof filters or by
     * position.
     */
    private final List<Object> seen = new ArrayList<>();
    private ConnectionManager manager;
    private Variable variable;

    /** Each test starts the SDK afresh, as a new process does. */
    @Before
    public void initialize() throws Exception {
        HostContext.reset();
        server = StubServer.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The result callback sets variable and the error callback adds to seen, so a failed
        // initialisation shows in the await message.
        Variable.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDeveloperToken("YOUR_DEVELOPER_TOKEN").create(), v -> variable = v, seen::add);
        // Also waits for leService, because discovery and connect go through it.
        await(() -> variable != null && variable.getConnectionManager().leService != null);
        manager = variable.getConnectionManager();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 passes, each a 10 ms sleep plus 10 ms of main-looper time, so about 20 s in
        // all.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(seen.toString(), done.getAsBoolean());
    }

    private List<BluetoothDevice> discover() throws InterruptedException {
        List<BluetoothDevice> found = new ArrayList<>();
        manager.discoverBluetoothDevices(found::addAll, seen::add, 100);
        // Returns as soon as any device is found, not after a fixed scan time.
        await(() -> !found.isEmpty());
        return found;
    }

    /** Discovers, connects to the reader at that address and waits for it to be ready, or for the Therma's last state. */
    private ColorInstrument connect(String address) throws InterruptedException {
        discover();
        ColorInstrument[] ready = new ColorInstrument[1];
        manager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), new DeviceConnectionListener() {
            @Override
            public void onStateChange(int state, int reason, Object data) {
                seen.add(state + "," + reason + (data == null ? "" : "," + data));
            }

            @Override
            public void onDeviceReady(ColorInstrument instrument) {
                ready[0] = instrument;
            }
        }, seen::add);
        // The Therma never reaches onDeviceReady, so for it the wait ends on state "4,5" and null
        // is returned.
        await(() -> ready[0] != null || address.equals(THERMA) && seen.contains("4,5"));
        return ready[0];
    }

    /** The capture of the next scan, from either callback. */
    private ColorScan scan(ColorInstrument instrument, boolean calibration) throws InterruptedException {
        ColorScan[] scan = new ColorScan[1];
        // Both callbacks fill the same slot, so the wait ends on whichever fires.
        OnColorCaptureListener capture = new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument from, ColorScan result) {
                scan[0] = result;
            }

            @Override
            public void onSpectrumCapture(ColorInstrument from, ColorScan result) {
                scan[0] = result;
            }
        };
        if (calibration) {
            instrument.requestCalibration(capture, seen::add);
        } else {
            instrument.requestColorScan(capture, seen::add);
        }
        await(() -> scan[0] != null);
        return scan[0];
    }

    private int errorCode() throws InterruptedException {
        // Waits for any VariableException, then returns the code of the first one in seen; tests
        // clear seen when an earlier error must not be picked up.
        await(() -> seen.stream().anyMatch(VariableException.class::isInstance));
        return seen.stream().filter(VariableException.class::isInstance).map(VariableException.class::cast)
                .findFirst().get().getCode();
    }

    @Test
    public void discoveryFindsEachKindStrongestFirst() throws Exception {
        // RSSIs of -50 for Pro, -60 for Therma and -70 for Spectro give the order PRO, THERMA,
        // SPECTRO.
        new SimulatedReader(Kind.SPECTRO, SPECTRO, -70);
        new SimulatedReader(Kind.PRO, PRO, -50);
        new SimulatedReader(Kind.THERMA, THERMA, -60);
        List<BluetoothDevice> found = discover();
        assertEquals(List.of(PRO, THERMA, SPECTRO), found.stream().map(BluetoothDevice::getAddress).toList());
        BluetoothLeService service = manager.getBluetoothLEService();
        // The device types the LE service reports for the same order: 3 for Pro, 1 for Therma, 2
        // for Spectro.
        assertEquals(List.of(3, 1, 2), found.stream().map(d -> service.getBleDevice(d).getDeviceType()).toList());
    }

    @Test
    public void eachKindConnectsWithItsModelPackageAndTheThermaAsTheCodeHasIt() throws Exception {
        new SimulatedReader(Kind.SPECTRO, SPECTRO, -50);
        new SimulatedReader(Kind.PRO, PRO, -60);
        new SimulatedReader(Kind.THERMA, THERMA, -70);
        // Spectro and Pro each give a trace that starts with "1,3", ends with "5,6" and contains
        // "3,4" and "4,5", and its fourth entry is a "5,5" state carrying data. seen is cleared
        // between the two.
        for (String address : new String[]{SPECTRO, PRO}) {
            ColorInstrument instrument = connect(address);
            assertEquals("1,3", seen.get(0));
            assertEquals("5,6", seen.get(seen.size() - 1));
            assertTrue(seen.toString(), seen.containsAll(List.of("3,4", "4,5")) && seen.get(3).toString().startsWith("5,5,"));
            assertTrue(instrument.isConnected() && instrument.isCalibrated());
            assertEquals(address.equals(PRO), ColorInstrument.isColorMusePro(instrument));
            assertEquals(address.equals(SPECTRO), ColorInstrument.isSpectro(instrument));
            // Each connect must have placed sensor.pb and reflectance.pb in the model directory
            // for that serial.
            File models = SpectrumMeasurer.getModelDirectory(RuntimeEnvironment.getApplication(), instrument.getSerial());
            assertTrue(new File(models, "sensor.pb").exists() && new File(models, "reflectance.pb").exists());
            seen.clear();
        }
        // the Therma has no instrument: its confirmation ends in an exception the event bus swallows
        assertNull(connect(THERMA));
        // Waits 300 ms and idles the main looper, so any late state change would be in seen before
        // the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1,3", "3,4", "4,5"), seen);
        // The LE service still counts the Therma as connected, although it has no instrument.
        assertTrue(manager.getBluetoothLEService().isDeviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(THERMA)));
    }

    @Test
    public void spectroChecksThreeTilesAndProItsWhiteTile() throws Exception {
        SimulatedReader spectro = new SimulatedReader(Kind.SPECTRO, SPECTRO, -50);
        ColorInstrument instrument = connect(SPECTRO);
        List<ColorScan> tiles = new ArrayList<>();
        // Six calibration scans: white, green and blue form a passing set, and white, green and
        // green form the failing one.
        for (String tile : new String[]{"white", "green", "blue", "white", "green", "green"}) {
            spectro.pointAt(spectro.tile(tile));
            tiles.add(scan(instrument, true));
        }
        boolean[] passed = new boolean[1];
        // The first three tiles pass, after which the last calibration scan count equals the
        // lifetime count.
        instrument.setCalibrationScans(tiles.subList(0, 3), (from, result) -> passed[0] = result, seen::add);
        await(() -> passed[0]);
        assertEquals(instrument.getScanCounts().getLifetimeScanCount(), instrument.getScanCounts().getLastCalibrationScanCount());
        // a green tile where the blue one belongs
        instrument.setCalibrationScans(tiles.subList(3, 6), (from, result) -> seen.add(result), seen::add);
        assertEquals(9022, errorCode());

        instrument.disconnect();
        SimulatedReader pro = new SimulatedReader(Kind.PRO, PRO, -50);
        instrument = connect(PRO);
        pro.pointAt(pro.tile("white"));
        // Reset so that the wait below sees the Pro's own result.
        passed[0] = false;
        instrument.setCalibrationScans(List.of(scan(instrument, true)), (from, result) -> passed[0] = result, seen::add);
        await(() -> passed[0]);
    }

    @Test
    public void spectroAndProReadTheSample() throws Exception {
        for (Kind kind : new Kind[]{Kind.SPECTRO, Kind.PRO}) {
            String address = kind == Kind.SPECTRO ? SPECTRO : PRO;
            // Both kinds point at the same Lab, which the adjusted scan must match within 0.05 per
            // component.
            new SimulatedReader(kind, address, -50).pointAt(52.0, 41.5, -23.0);
            ColorInstrument instrument = connect(address);
            LabColor lab = scan(instrument, false).getAdjustedLabColor();
            // Disconnects before the next kind connects.
            instrument.disconnect();
            assertArrayEquals(new double[]{52.0, 41.5, -23.0}, new double[]{lab.getL(), lab.getA(), lab.getB()}, 0.05);
        }
    }

    @Test
    public void spectroBatteryScaleErrorCodeAndDisconnect() throws Exception {
        SimulatedReader spectro = new SimulatedReader(Kind.SPECTRO, SPECTRO, -50);
        ColorInstrument instrument = connect(SPECTRO);
        // A battery voltage of 3.925 must be reported as level 50.
        spectro.setBattery(3.925);
        instrument.requestBattery((from, level, volts) -> seen.add(level));
        await(() -> seen.contains(50));
        // With nothing to point at, a scan fails with 9016; the listener may be null because only
        // the error is awaited.
        spectro.pointAt(null);
        instrument.requestColorScan(null, seen::add);
        assertEquals(9016, errorCode());
        // Cleared so that errorCode next finds the code from the disconnect, not 9016.
        seen.clear();
        // a disconnect ends a pending scan with 9900 and tells the disconnect listener
        instrument.setDisconnectListener(seen::add);
        instrument.requestColorScan(null, seen::add);
        instrument.disconnect();
        assertEquals(9900, errorCode());
        // The disconnect listener is handed the instrument's peripheral.
        await(() -> seen.contains(instrument.getPeripheral()));
        assertFalse(instrument.isConnected());
    }

    @Test
    public void thermaNotifiesTemperaturesProbeAndButton() throws Exception {
        SimulatedReader therma = new SimulatedReader(Kind.THERMA, THERMA, -50);
        connect(THERMA);
        // seen is cleared before registering on the bus, so only the events below are recorded.
        seen.clear();
        EventBus.getDefault().register(this);
        therma.setTemperature(23.5, false);
        therma.setTemperature(37.25, true);
        therma.pressButton();
        manager.getBluetoothLEService().readCharacteristic(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(THERMA),
                BluetoothLeService.Characteristics.TEMPERATURE_PROBE);
        await(() -> seen.size() == 5);
        // The button press is followed by a unit reading marked as from the button, and the
        // explicit probe read comes last. The probe is reported with origin false, even for the
        // value set with true.
        assertEquals(List.of("unit 23.5 false", "probe 37.25 false", "therma button", "unit 23.5 true", "probe 37.25 false"), seen);
    }

    @Subscribe
    public void onTemperature(TemperatureReadingEvent event) {
        seen.add("unit " + event.getCelsiusDegrees() + " " + event.isButtonOrigin());
    }

    @Subscribe
    public void onProbe(TemperatureProbeReadingEvent event) {
        seen.add("probe " + event.getCelsiusDegrees() + " " + event.isButtonOrigin());
    }

    @Subscribe
    public void onButton(ButtonPressedEvent event) {
        seen.add(event.isThermaButton() ? "therma button" : "other button");
    }

    @Test
    public void calibrationWithoutScanCountsPassesAndOfADroppedReaderFails() throws Exception {
        // firmware older than the scan counts
        SimulatedReader spectro = new SimulatedReader(Kind.SPECTRO, SPECTRO, -50);
        // The reader offers no scan counts, yet the three tiles still pass.
        spectro.withoutScanCounts();
        ColorInstrument instrument = connect(SPECTRO);
        List<ColorScan> tiles = new ArrayList<>();
        for (String tile : new String[]{"white", "green", "blue"}) {
            spectro.pointAt(spectro.tile(tile));
            tiles.add(scan(instrument, true));
        }
        boolean[] passed = new boolean[1];
        instrument.setCalibrationScans(tiles, (from, result) -> passed[0] = result, seen::add);
        await(() -> passed[0]);
        instrument.disconnect();
        // After the disconnect the same tiles give the result false, not an error.
        instrument.setCalibrationScans(tiles, (from, result) -> seen.add(result), seen::add);
        await(() -> seen.contains(false));

        // a reader gone before its check ends: the counts cannot be read back
        SimulatedReader pro = new SimulatedReader(Kind.PRO, PRO, -50);
        instrument = connect(PRO);
        pro.pointAt(pro.tile("white"));
        List<ColorScan> white = List.of(scan(instrument, true));
        instrument.disconnect();
        // The Pro is disconnected after scanning white, and its calibration then fails with error
        // -1.
        instrument.setCalibrationScans(white, (from, result) -> seen.add(result), seen::add);
        assertEquals(-1, errorCode());
    }

    @Test
    public void spectroAskedBeforeDiscoveryAndDroppedWhileConnectingReportsBoth() throws Exception {
        new SimulatedReader(Kind.SPECTRO, SPECTRO, -50);
        discover();
        EventBus.getDefault().register(this);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SPECTRO);
        // This listener drops the device as soon as state 4 arrives, while the connect is still
        // running.
        manager.connect(device, new DeviceConnectionListener() {
            @Override
            public void onStateChange(int state, int reason, Object data) {
                if (state == 4) {
                    manager.getBluetoothLEService().disconnectDevice(device);
                }
            }

            @Override
            public void onDeviceReady(ColorInstrument instrument) {
                seen.add(instrument);
            }
        }, seen::add);
        // the session reports the drop (9002); the instrument's connect, no longer waiting for the counts, 9900
        await(() -> seen.stream().anyMatch(e -> e instanceof VariableException && ((VariableException) e).getCode() == 9900));
        // onConnection saw state 2 before the reader's characteristics were known, so it recorded
        // "scan counts false".
        assertTrue(seen.toString(), seen.contains("scan counts false"));
    }

    @Test
    public void spectroAndProScanWithoutARequestReachesNoListener() throws Exception {
        // Registered once before the loop, so onSpectralScan records the unrequested scan for both
        // kinds.
        EventBus.getDefault().register(this);
        for (Kind kind : new Kind[]{Kind.SPECTRO, Kind.PRO}) {
            String address = kind == Kind.SPECTRO ? SPECTRO : PRO;
            new SimulatedReader(kind, address, -50).pointAt(52.0, 41.5, -23.0);
            ColorInstrument instrument = connect(address);
            seen.clear();
            // a scan started with no request pending
            manager.getBluetoothLEService().writeCharacteristic(instrument.getPeripheral(), BluetoothLeService.Characteristics.SPECTRAL_SCAN, " ");
            await(() -> seen.contains("spectral scan"));
            // Idles after the bus event, so the capture handed to the main thread runs there, with
            // no listener, before the requested scan below.
            shadowOf(Looper.getMainLooper()).idle();
            // A following requested scan must still deliver its own result.
            assertNotNull(scan(instrument, false));
            instrument.disconnect();
        }
    }

    /** Asks for the scan counts once the reader is connected, before its services are discovered. */
    @Subscribe
    public void onConnection(ConnectionStateChangedEvent event) {
        if (event.getConnectionState() == 2) {
            // Records whether the controller already knows the scan counts characteristic at the
            // moment the state becomes 2.
            seen.add("scan counts " + event.getBlueGeckoController().has(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS));
        }
    }

    /** Runs after the instrument's own handler, which has handed its capture to the main thread by then. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSpectralScan(SpectralScanEvent event) {
        seen.add("spectral scan");
    }
}
