/*
 * Drives the app through Robolectric from launch to reader work. Each test starts MainActivity
 * through Start, logs in so the library arrives from StubServer, opens the device list from the
 * scan tab and connects to a SimulatedNixReader. It then compares the text of the views with fixed
 * strings. Tests that need a ready reader bind a socket on port 443 at the vendor host so the
 * serial check hangs, and then pass the check by hand with AppReader.serialPassed. stop() closes
 * that socket and waits for the check to end before it stops the server and closes the activity.
 */
package com.zenvetra.sherlockprofessionalcolorsystem;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetra.nixsensor_lib.AppReader;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.ScanFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostContext;
import host.Start;
import nixreader.SimulatedNixReader;
import stubserver.StubServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Nix jobs through the app, MainActivity started as the start does, with a simulated reader in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class NixReaderAppTest {
    /**
     * Without colons this is 4E4958000001, the serial number the assertions expect to see on the
     * More tab and in the lock dialog.
     */
    private static final String ADDRESS = "4E:49:58:00:00:01";
    private SimulatedNixReader reader;
    private StubServer server;
    /**
     * Set only by launchBehindTheCheck; while it stays open the serial check gets no reply.
     */
    private ServerSocket pendingCheck;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void readerInRange() throws Exception {
        // Turns on the shadow Bluetooth adapter before the reader and the app exist, so both find
        // Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Signal -50 and Lab 38.2, 42.5, 22.7. The weaker signal puts this reader after the -40
        // reader in the device list, with four bars instead of five.
        reader = new SimulatedNixReader(ADDRESS, -50, 38.2, 42.5, 22.7);
        server = StubServer.start();
    }

    /** Starts the app and logs in, which brings the library down from the server stand-in. */
    private void launch() {
        controller = Start.launch();
        activity = controller.get();
        // The update button opens the login dialog, which is then read back as the latest dialog.
        tap(R.id.updateButton);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.username)).setText("demo");
        ((TextView) login.findViewById(R.id.password)).setText("demo-pass");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the login and the library download run before the caller goes on.
        Start.settle(1000);
    }

    /** Then the serial check waits for a server that never answers; serialPassed() goes on as a passed check does. */
    private void launchBehindTheCheck() throws Exception {
        launch();
        // The server is stopped and nulled here, so stop() does not stop it a second time.
        server.stop();
        server = null;
        // The socket is bound but never accepted, so the check's connection opens and then waits
        // with no reply.
        pendingCheck = new ServerSocket(443, 50, InetAddress.getByName("vendor.example"));
    }

    private ScanFragment scanFragment() {
        // Looks the fragment up by the tag MainActivity keeps, so the test gets the instance the
        // fragment manager holds.
        return (ScanFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.tagScanFragment);
    }

    /** Scan tab, scan button, NIX reader: the device list. */
    private ListView deviceList() {
        tap(R.id.bottomBarItemSecond);
        tap(R.id.scanButton);
        tap(R.id.nix_button);
        // One second of looper time lets the scan run and fill the list dialog before the list is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowDialog.getLatestDialog().findViewById(R.id.paired_devices);
    }

    private void connect() {
        ListView list = deviceList();
        // Clicks row 0; when this test's reader is the only one in range, that row is ADDRESS.
        list.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
    }

    private void connectBehindTheCheck() {
        connect();
        // Stands in for a passed serial check on the fragment's reader, because
        // launchBehindTheCheck keeps the real check waiting.
        AppReader.serialPassed(scanFragment().mReader);
        shadowOf(getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper, so the next step sees its effect.
        shadowOf(getMainLooper()).idle();
    }

    private void read() {
        tap(R.id.scanButton);
        // Half a second of looper time for the reading to arrive and be handled.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Joins the text of every TextView under the view in child order, each followed by a space;
     * leaf views that are not TextViews add nothing. A row holding "Nix Pro" and the address
     * therefore gives "Nix Pro 4E:49:58:00:00:02 ".
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // Builds each row through the adapter rather than reading the list's children, so rows
        // that are off screen or not yet laid out are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static int bars(View row) {
        // The resource id the signal icon's drawable was created from, such as
        // R.drawable.signal_bars_4.
        return shadowOf(((ImageView) row.findViewById(R.id.signalIcon)).getDrawable()).getCreatedFromResId();
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog has been shown or the latest one is dismissed, which lets callers
        // poll until a dialog appears.
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView()) : "";
    }

    @After
    public void stop() throws Exception {
        if (pendingCheck != null) {
            // unanswered, the check fails as a refusal does
            pendingCheck.close();
            // Waits up to 100 settles of 50 for the dialog that shows the serial, so the check
            // ends while the activity is still open.
            for (int i = 0; i < 100 && !dialogText().contains("4E4958000001"); i++) Start.settle(50);
        }
        if (server != null) server.stop();
        if (controller != null) controller.close();
        AppReader.forgetLast();
    }

    @Test
    public void deviceListShowsReadersStrongestFirstWithSignalBars() {
        // A second, stronger reader at another address. Creating it is enough for the scan to find
        // it, since the test expects two rows without keeping it.
        new SimulatedNixReader("4E:49:58:00:00:02", -40, 50, 0, 0);
        launch();
        List<View> rows = rows(deviceList());
        // Row 0 is the -40 reader with five bars, and row 1 is this test's -50 reader with four.
        assertEquals(2, rows.size());
        assertEquals("Nix Pro 4E:49:58:00:00:02 ", text(rows.get(0)));
        assertEquals(R.drawable.signal_bars_5, bars(rows.get(0)));
        assertEquals("Nix Pro " + ADDRESS + " ", text(rows.get(1)));
        assertEquals(R.drawable.signal_bars_4, bars(rows.get(1)));
    }

    @Test
    public void readyReaderFillsTheMoreTabRows() throws Exception {
        launchBehindTheCheck();
        connectBehindTheCheck();
        tap(R.id.bottomBarItemFifth);
        List<View> rows = rows(activity.findViewById(R.id.settings_list));
        String device = "";
        // The last six rows of the More list hold the reader's section, joined here into one
        // string.
        for (View row : rows.subList(rows.size() - 6, rows.size())) device += text(row);
        assertEquals("Device Information  Connected Tap to disconnect Battery Level 90% Hardware Version 1.3 "
                + "Firmware Version 2.1.0 Serial Number 4E4958000001 ", device);
    }

    @Test
    public void refusedSerialShowsTheApiLockDialogWithTheSerial() {
        launch();
        connect();
        for (int i = 0; i < 100 && dialogText().isEmpty(); i++) Start.settle(50);
        assertTrue(dialogText(), dialogText().contains("Serial Number: 4E4958000001"));
        // A refused reader leaves the fragment disconnected.
        assertEquals(ScanFragment.DeviceState.disconnected, scanFragment().nixDeviceState);
    }

    @Test
    public void threeReadingsAveragedMatchedAndClosestOpenedInTheCalculator() throws Exception {
        launchBehindTheCheck();
        connectBehindTheCheck();
        // L values of 37.2, 38.2 and 39.2 with a and b fixed average to (37.2 + 38.2 + 39.2) / 3 =
        // 38.2, so the average equals the reader's starting colour.
        for (double l : new double[]{37.2, 38.2, 39.2}) {
            reader.pointAt(l, 42.5, 22.7);
            read();
        }
        String calculator = text(activity.findViewById(R.id.contentContainer));
        // After the third reading the calculator opens on the closest match, Barn Red at ΔE 0.4.
        assertTrue(calculator, calculator.startsWith("Solid Demo Garage Barn Red BR-3011 ΔE 0.4 "));
        // Going back leaves the calculator for the scan result, whose Lab line shows the averaged
        // reading.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("Scanned Lab: 38.2, 42.5, 22.7 ", text(activity.findViewById(R.id.tvLabValue)));
        String matches = "";
        for (View row : rows(activity.findViewById(R.id.listMatches))) matches += text(row);
        // The matches are listed by rising ΔE (0.4, 41.7, 52.0); the third has an empty type,
        // which leaves only ":" before its name.
        assertEquals("Solid: Demo Garage Barn Red BR-3011 Delta E: 0.4 "
                + "Solid: Demo Garage Ocean Blue OB-5019 Delta E: 41.7 :  Signal White SW-9003 Delta E: 52.0 ", matches);
    }

    @Test
    public void disconnectFromTheMoreTab() throws Exception {
        launchBehindTheCheck();
        connectBehindTheCheck();
        tap(R.id.bottomBarItemFifth);
        ListView settings = activity.findViewById(R.id.settings_list);
        // Clicks position 14 as the disconnect row; afterwards the list must hold 13 items.
        settings.performItemClick(null, 14, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Device disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(13, settings.getAdapter().getCount());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The first GATT opened to the device must be closed, so the disconnect ends the link and
        // does not only update the screen.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void newReadingAsCompareColourStaysOutOfTheAverage() throws Exception {
        launchBehindTheCheck();
        connectBehindTheCheck();
        tap(R.id.bottomBarItemFourth);
        // Takes a reading into compare slot 0, which is shown as "Color 1".
        activity.scanNewColor(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Color 1 38.2 42.5 22.7 ", text(activity.findViewById(R.id.values_1)));
        // The reader is moved to 60, -10, 5 before three scans. The result shows exactly that
        // colour, so the compare reading was left out; counted in, L would be (38.2 + 3 × 60) / 4
        // = 54.55.
        reader.pointAt(60, -10, 5);
        tap(R.id.bottomBarItemSecond);
        for (int i = 0; i < 3; i++) read();
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("Scanned Lab: 60.0, -10.0, 5.0 ", text(activity.findViewById(R.id.tvLabValue)));
    }

    @Test
    public void memorisedReaderReconnectsWithoutTheList() throws Exception {
        // Stores ADDRESS under the key the app reads for a saved device before launch, so the Nix
        // button can connect without the list.
        RuntimeEnvironment.getApplication().getSharedPreferences("SherlockPreferencesMain", 0).edit()
                .putString("SavedDeviceAddress", ADDRESS).commit();
        launchBehindTheCheck();
        // The same taps as deviceList(), but no row is clicked, so the connection must come from
        // the saved address.
        tap(R.id.bottomBarItemSecond);
        tap(R.id.scanButton);
        tap(R.id.nix_button);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppReader.serialPassed(scanFragment().mReader);
        shadowOf(getMainLooper()).idle();
        assertEquals(ScanFragment.DeviceState.connected, scanFragment().nixDeviceState);
        assertEquals(ADDRESS, scanFragment().mReader.getAddress());
    }
}
