/*
 * Robolectric tests of reading with a SimulatedColorMuse in range of an enabled Bluetooth adapter.
 * Before each test the app is launched, logged in through Start commands answered by a StubServer,
 * and moved to the Scan tab once the library and the scan fragment's SDK are ready; after each,
 * any connected instrument is disconnected before the activity and server stop. Most tests connect
 * through connectBehindTheCheck, which lists the device first, and calibrate before reading with
 * the reader's button. Screens are compared as the text of their visible views, each followed by a
 * space.
 */
package com.zenvetra.sherlockprofessionalcolorsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.ScanFragment;

import host.HostContext;
import host.Start;
import musereader.SimulatedColorMuse;
import stubserver.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The ColorMuse jobs through the app, MainActivity started as the start does, with a simulated ColorMuse in range
 * pointed at the library's Barn Red. The reader serial check (a licence check) always refuses: the tests connect
 * behind it, going on from the reader's ready as serialValid(true) does once the check passes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class ColorMuseAppTest {
    private StubServer server;
    private SimulatedColorMuse reader;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The Scan tab's fragment, whose SDK field and callbacks the helpers use directly.
     */
    private ScanFragment scan;

    /** The app started afresh, as a new process (the SDK keeps its start in statics), logged in, on the Scan tab. */
    @Before
    public void launch() throws Exception {
        server = StubServer.start();
        // The shadow adapter is switched on so the app can start discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The reader's address, signal strength and the Lab it returns; the device row shows the
        // address's last four hex digits, 3456, and the expected serial number is its six bytes in
        // reverse order, 563412EEFFC0.
        reader = new SimulatedColorMuse("C0:FF:EE:12:34:56", -55, 38.9, 40.8, 23.1);
        controller = Start.launch();
        activity = controller.get();
        // The update button opens a login dialog whose username and password fields are typed and
        // then confirmed.
        run("tap updateButton");
        run("type username demo");
        run("type password demo-pass");
        run("button positive");
        // The library counts as loaded once three samples are held in memory.
        await(() -> activity.sherlockLibrarySamples.size() == 3);
        run("tap bottomBarItemSecond");
        scan = (ScanFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.tagScanFragment);
        // variableSDK is set after the tab opens, so setup waits for it before any test uses scan.
        await(() -> scan.variableSDK != null);
    }

    @After
    public void stop() {
        ColorInstrument instrument = scan.variableSDK.getConnectionManager().getConnectedPeripheral();
        // Disconnecting first keeps a connection from outliving the test.
        if (instrument != null) instrument.disconnect();
        controller.close();
        server.stop();
    }

    private void run(String line) {
        // Split into at most three parts so the last keeps its spaces: "type username demo" gives
        // type, username, demo.
        Start.command(activity, line.split(" ", 3));
        Start.settle(100);
    }

    private void await(BooleanSupplier done) {
        // Up to 200 settles of 50 each; on failure the message holds the open dialog's and the
        // screen's text, showing where the flow stopped.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Start.settle(50);
        assertTrue(dialogText() + text(activity.getWindow().getDecorView()), done.getAsBoolean());
    }

    private static String text(View view) {
        // GONE and INVISIBLE views add nothing, and their children are not visited.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each text ends in a space, which is why every expected string here ends with one.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView()) : "";
    }

    /** Scan button, ColorMuse, OK: the device list once discovery has found the reader. */
    private ListView deviceList() {
        run("tap scanButton");
        run("tap muse_button");
        run("button positive");
        // Idling four seconds lets discovery find the reader before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return ShadowDialog.getLatestDialog().findViewById(R.id.paired_devices);
    }

    /** Connects the listed reader as connectMuseDevice does, and goes on from its ready as a passed check does. */
    private void connectBehindTheCheck() {
        BluetoothDevice device = (BluetoothDevice) deviceList().getItemAtPosition(0);
        // The list dialog is cancelled before connecting by hand.
        run("button negative");
        boolean[] ready = {false};
        // The fragment is passed as the last argument and receives state changes, but ready is
        // only recorded here and not passed on, so the app's own check does not run.
        scan.variableSDK.getConnectionManager().connect(device, new DeviceConnectionListener() {
            @Override
            public void onStateChange(int state, int reason, Object data) {
                scan.onStateChange(state, reason, data);
            }

            @Override
            public void onDeviceReady(ColorInstrument instrument) {
                ready[0] = true;
            }
        }, scan);
        // The check asks the server, and the firmware, read beside the ready, is in by its answer.
        await(() -> ready[0] && !"XX.XX".equals(scan.variableSDK.getConnectionManager().getConnectedPeripheral().getFirmwareText(activity)));
        // The fragment then goes on as after a passed check; the battery string it sets marks the
        // connection as complete.
        scan.serialValid(true);
        await(() -> scan.batteryString != null);
    }

    /** The scan button's "not calibrated" dialog, Calibrate with the reader on its cap (or not): the result's text. */
    private String calibrate(boolean onCap) {
        // The cap state decides the calibration result; it is set back off the cap afterwards so
        // later readings are not taken on it.
        reader.setOnCap(onCap);
        run("tap scanButton");
        // Positive on the not-calibrated dialog starts calibration; the result dialog's text
        // begins with Calibration.
        run("button positive");
        await(() -> dialogText().startsWith("Calibration"));
        String result = dialogText();
        run("button positive");
        reader.setOnCap(false);
        return result;
    }

    private void calibrate() {
        assertEquals("Calibration passed OK ", calibrate(true));
    }

    @Test
    public void deviceListConnectBatteryIconAndTheReadersButton() {
        assertEquals("3456 C0:FF:EE:12:34:56 ", text(deviceList().getChildAt(0)));
        run("button negative");
        connectBehindTheCheck();
        // The battery icon for the reader's 80% level, the level the More rows list.
        assertEquals(R.drawable.battery_8, shadowOf(((ImageView) activity.findViewById(R.id.batteryIcon)).getDrawable()).getCreatedFromResId());
        reader.pressButton();
        Start.settle(100);
        // Pressing the reader's button before calibration opens the not-calibrated dialog.
        assertTrue(dialogText(), dialogText().startsWith("Not Calibrated"));
    }

    @Test
    public void aDiscoveryErrorAfterTheListIsCancelledShowsNothing() {
        run("tap scanButton");
        run("tap muse_button");
        run("button positive");
        // The scan callback is taken while discovery runs so a failure can be sent after the list
        // is cancelled.
        ScanCallback discovery = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        run("button negative");
        String shown = ShadowToast.getTextOfLatestToast();
        discovery.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // The latest toast, which may be null, is the same before and after the failure.
        assertEquals(shown, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calibrationPassesOnTheCap() {
        connectBehindTheCheck();
        // Off the cap calibration fails and on it it passes; the scan button then starts the count
        // at 1 of 3.
        assertEquals("Calibration failed OK ", calibrate(false));
        calibrate();
        run("tap scanButton");
        await(() -> text(activity.findViewById(R.id.tvCompletedCount)).equals("1 / 3 "));
    }

    @Test
    public void threeReadingsByTheButtonMatchedAndClosestOpenedInTheCalculator() {
        connectBehindTheCheck();
        calibrate();
        // Each press adds a reading; after the third the count gives way to the calculator, which
        // shows Solid.
        for (String count : new String[]{"1 / 3 ", "2 / 3 ", "Solid "}) {
            reader.pressButton();
            await(() -> text(activity.findViewById(R.id.contentContainer)).contains(count));
        }
        String calculator = text(activity.findViewById(R.id.contentContainer));
        assertTrue(calculator, calculator.startsWith("Solid Demo Garage Barn Red BR-3011 ΔE 0.0 "));
        activity.onBackPressed();
        Start.settle(100);
        // Back on the Scan tab, the scanned Lab is the reader's 38.9, 40.8, 23.1.
        assertEquals("Scanned Lab: 38.9, 40.8, 23.1 ", text(activity.findViewById(R.id.tvLabValue)));
    }

    @Test
    public void readingAsCompareColour() {
        connectBehindTheCheck();
        calibrate();
        run("tap bottomBarItemFourth");
        // Index 0 reads into the first compare colour.
        activity.scanNewColor(0);
        await(() -> !text(activity.findViewById(R.id.values_1)).isEmpty());
        assertEquals("Color 1 38.9 40.8 23.1 ", text(activity.findViewById(R.id.values_1)));
    }

    @Test
    public void readerRowsInMoreAndDisconnect() {
        connectBehindTheCheck();
        run("tap bottomBarItemFifth");
        ListView settings = activity.findViewById(R.id.settings_list);
        String device = "";
        // Rows from index 13 on are the device rows, listed only while connected.
        for (int i = 13; i < settings.getCount(); i++) device += text(settings.getAdapter().getView(i, null, settings));
        assertEquals("Device Information Connected Tap to disconnect Battery Level 80% Hardware Version 4.0 "
                + "Firmware Version 01.07 Serial Number 563412EEFFC0 ", device);
        // Row 14 is the Connected row; tapping it disconnects, leaving no peripheral and 13 rows.
        run("item settings_list 14");
        assertNull(scan.variableSDK.getConnectionManager().getConnectedPeripheral());
        assertEquals(13, settings.getAdapter().getCount());
    }
}
