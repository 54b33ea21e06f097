/*
 * Each test writes version and announcement properties into a temporary folder and starts
 * StubServer on it, with named hosts set to fail. It then launches MainActivity through Start and
 * drives the app with text commands such as "tap updateButton". The tests check the toasts,
 * dialogs, started activities and shared preferences that result. tearDown closes the activity and
 * stops the server, and launch is the only place that sets both of them.
 */
package com.zenvetra.sherlockprofessionalcolorsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.error.VariableException;
import com.zenvetra.sherlockprofessionalcolorsystem.fragment.ScanFragment;
import com.zenvetra.sherlockprofessionalcolorsystem.provider.DatabaseHelper;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibraryUtils;

import host.HostContext;
import host.Start;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Start-up checks, login and library download, the SDK's start and the reader check (A2-A4, B1) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class StartUpChecksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Both fields are set in launch, so a test that never calls launch would fail here with a
        // null.
        controller.close();
        server.stop();
    }

    /** Starts the server stand-in with this version and announcement data, then the app. */
    private void launch(String version, String announcement, String... failing) throws Exception {
        Path data = folder.getRoot().toPath();
        // The files are written before the server starts, because it is started on this folder.
        Files.writeString(data.resolve("version.properties"), version);
        Files.writeString(data.resolve("announcement.properties"), announcement);
        server = StubServer.start(data);
        // Each name in failing is a host the server makes fail; an empty list fails none.
        server.fail(failing);
        controller = Start.launch();
        activity = controller.get();
    }

    private void run(String line) {
        // Splits into at most three parts, so "type password demo-pass" gives "type", "password"
        // and the whole rest as the text.
        Start.command(activity, line.split(" ", 3));
        // Settles after every command, so its effects land before the next command or assertion.
        Start.settle(300);
    }

    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void outdatedVersionOpensTheUpdateScreenAndTheAnnouncementShowsWhenTheFirstCdnFails() throws Exception {
        // A required minimum of 2.0 starts the update screen. The announcement must still show
        // although the first CDN host fails.
        launch("versionminimumandroid=2.0\n", "sherlock.universal=Down for maintenance\n", "cdn-a.example");
        assertEquals(AppUpdateViewActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Down for maintenance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void currentVersionAndNoAnnouncementShowNothing() throws Exception {
        // With these values the app must start no activity and show no dialog at all.
        launch("versionminimumandroid=9\ncom.zenvetra.sherlockprofessionalcolorsystem=1.34\n", "");
        assertNull(started());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void login(String password) {
        run("tap updateButton");
        run("type username demo");
        run("type password " + password);
        run("button positive");
    }

    @Test
    public void loginFillsTheLibraryAndAWrongPasswordClearsTheStoredLogin() throws Exception {
        launch("versionminimumandroid=1.0\n", "");
        // Empties the library first, so the count of 3 below can only come from this login.
        DatabaseHelper.getInstance(activity).clearAllSavedLibrarySamples();
        login("wrong");
        assertEquals(activity.getString(R.string.sample_download_error), ShadowToast.getTextOfLatestToast());
        // After a failed login the stored username is an empty string; the null default would show
        // that the key is absent.
        assertEquals("", activity.getSharedPreferences("SherlockUserID", 0).getString("username", null));

        login("demo-pass");
        // The correct password downloads three samples, and with a library in place the scan
        // button is enabled on the scan tab.
        assertEquals("3 samples downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(3, DatabaseHelper.getInstance(activity).getAllSavedLibrarySamples().size());
        run("tap bottomBarItemSecond");
        assertTrue(activity.findViewById(R.id.scanButton).isEnabled());
    }

    @Test
    public void aFailedSdkStartIsToldAndTheColorMuseTapDoesNotGoOn() throws Exception {
        // Failing the auth host makes the SDK start fail; the extra settle below gives that
        // failure time to reach the toast.
        launch("versionminimumandroid=1.0\n", "", "auth.service.example");
        run("tap bottomBarItemSecond");
        Start.settle(2000);
        assertEquals(activity.getString(R.string.sdk_not_available), ShadowToast.getTextOfLatestToast());
        run("tap scanButton");
        run("tap muse_button");
        // No dialog at all, so the Color Muse tap goes no further.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sdkStartsWithABoundConnectionManagerAndBothRefusalsReachTheirListeners() throws Exception {
        launch("versionminimumandroid=1.0\n", "");
        run("tap bottomBarItemSecond");
        ScanFragment scan = (ScanFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ScanFragment).findFirst().get();
        // Polls variableSDK up to 20 times, each with a settle of 250, because the SDK starts
        // without blocking the tab switch.
        for (int i = 0; i < 20 && scan.variableSDK == null; i++) Start.settle(250);
        assertNotNull(scan.variableSDK.getConnectionManager());

        List<Object> results = new ArrayList<>();
        // A second initialize with the token REVOKED must reach only the error listener, with
        // exactly this message.
        Variable.initialize(new Configuration.Builder(activity.getApplicationContext()).setDeveloperToken("REVOKED").create(),
                results::add, (VariableException e) -> results.add(e.getMessage()));
        for (int i = 0; i < 20 && results.isEmpty(); i++) Start.settle(250);
        assertEquals(List.of("Failed to initialize Variable SDK"), results);

        // the app's reader serial check (a licence check) refuses: the reader is not registered
        new SherlockLibraryUtils.GetSerialAsync(activity, scan, "CM-0042").execute("demo", "demo-pass");
        // The refusal shows serial_not_valid_desc, and no device serial is stored for CM-0042.
        Start.settle(1000);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.serial_not_valid_desc), shadowOf(refused).getMessage().toString());
        assertEquals("", activity.getSharedPreferences("SherlockUserID", 0).getString("device_serial", ""));
    }
}
