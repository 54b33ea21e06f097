/*
 * Robolectric tests that start MainActivity through Start.launch and check what each screen shows:
 * tab titles and toasts, intents started by links, stored rows across a database version change,
 * content observer notifications, the library browser and each settings dialog. Before each test a
 * StubServer is started and the library samples in the DatabaseHelper singleton are cleared, so
 * the only samples present are the ones a test adds before launching. Every helper that acts on
 * the screen ends with Start.settle(100) before the caller reads the screen. tearDown closes the
 * controller that launch() set, so each test launches once.
 */
package com.zenvetra.sherlockprofessionalcolorsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetra.sherlockprofessionalcolorsystem.provider.DatabaseHelper;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibraryUtils;
import com.zenvetra.sherlockprofessionalcolorsystem.util.DatabaseConstants;

import host.HostContext;
import host.Start;

import java.util.ArrayList;
import java.util.List;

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

import stubserver.StubServer;

/** The app's screens that need no reading (A1, A5, A6, A7, A16), through MainActivity as the start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class AppScreensTest {
    private StubServer server;
    /**
     * Set only by launch(); tearDown closes it, so every test must call launch().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Only library samples are cleared here; rows of other tables are left as they are.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).clearAllSavedLibrarySamples();
    }

    @After
    public void tearDown() {
        controller.close();
        server.stop();
    }

    private void launch() {
        controller = Start.launch();
        activity = controller.get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Start.settle(100);
    }

    private void item(int list, int position) {
        ListView view = activity.findViewById(list);
        // performItemClick needs the row's View, so one is built from the adapter with no recycled
        // view; the position is passed as the id too, e.g. item(settings_list, 8) clicks row 8
        // with id 8.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        Start.settle(100);
    }

    private String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String title() {
        // The action bar title is how these tests tell which screen is showing, e.g. "Welcome"
        // after going back from a procedure page.
        return activity.getSupportActionBar().getTitle().toString();
    }

    private String toast() {
        // Only the latest toast is read; a check that a toast was shown at any point uses
        // ShadowToast.showedToast instead.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private String started() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
        // next started activity; the result reads as the action, a space, then the data URI.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    /** Types into the open dialog's field and presses OK. */
    private void answer(int field, String value) {
        // Uses the most recently shown dialog and casts it to the platform AlertDialog, so a
        // dialog of another class fails the cast.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(field)).setText(value);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(100);
    }

    @Test
    public void fiveTabsReminderAndTheScanTabsEmptyLibraryWarning() {
        launch();
        // The reminder toast is shown at launch; showedToast finds it even if later toasts
        // followed.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.procedure_reminder)));
        int[] tabs = {R.id.bottomBarItemOne, R.id.bottomBarItemSecond, R.id.bottomBarItemThird,
                R.id.bottomBarItemFourth, R.id.bottomBarItemFifth};
        String[] titles = {"Welcome", "Scan Color", "Saved Readings", "Compare Colors", "More"};
        // Tabs and titles are paired by index, so both arrays must stay in the same order.
        for (int i = 0; i < tabs.length; i++) {
            tap(tabs[i]);
            assertEquals(titles[i], title());
            // setUp cleared the library, so opening the Scan tab warns that it is empty and leaves
            // the scan button disabled.
            if (tabs[i] == R.id.bottomBarItemSecond) {
                assertEquals(activity.getString(R.string.empty_library_warning), toast());
                assertFalse(activity.findViewById(R.id.scanButton).isEnabled());
            }
        }
    }

    @Test
    public void procedurePagesAndLinks() {
        launch();
        tap(R.id.scanProcedureButton);
        assertEquals("Reading Procedure", title());
        tap(R.id.demo_button);
        // Only the scheme of the demo link is checked.
        assertTrue(started().startsWith(Intent.ACTION_VIEW + " https://"));
        activity.onBackPressed();
        assertEquals("Welcome", title());
        tap(R.id.repairProdecureButton);
        assertEquals("Repair Procedure", title());
        assertEquals(activity.getString(R.string.repair_procedure_text), text(activity.getWindow().getDecorView(), R.id.page_text));
        activity.onBackPressed();

        tap(R.id.orderButton);
        assertEquals(Intent.ACTION_VIEW + " http://www.colorshop.example/", started());
        tap(R.id.bottomBarItemFifth);
        // Settings rows are addressed by fixed position: rows 8 and 12 open links, so reordering
        // the list changes which row each test taps.
        item(R.id.settings_list, 8);
        assertEquals(Intent.ACTION_VIEW + " http://www.maker.example", started());
        item(R.id.settings_list, 12);
        assertEquals(Intent.ACTION_VIEW + " http://survey.example/s3/feedback", started());
    }

    @Test
    public void aVersion2DatabaseKeepsItsLibraryAndSavedReadings() {
        SherlockLibrarySample sample = new SherlockLibrarySample();
        sample.color_ref1 = "Kept";
        SherlockLibraryUtils.addSampleToDatabase(RuntimeEnvironment.getApplication(), sample);
        ContentValues reading = new ContentValues();
        reading.put("save_name", "kept");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseConstants.URI_SCAN_LIST, reading);
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Rows are written first; setting the stored version to 2 and closing makes the next open,
        // at launch, compare 2 with the helper's version as SQLiteOpenHelper does, and the asserts
        // check both rows remain.
        helper.getWritableDatabase().setVersion(2);
        helper.close();
        launch();
        // The same singleton closed above is read after launch, so it sees the database as the app
        // left it.
        assertEquals("Kept", helper.getAllSavedLibrarySamples().get(0).color_ref1);
        assertEquals("kept", helper.getAllSavedScans().get(0).saveName);
    }

    @Test
    public void insertAndUpdateTellTheTablesObservers() {
        launch();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<Uri> told = new ArrayList<>();
        // With a null Handler, onChange runs on the notifying thread, so told fills without
        // settling; notifications for descendant URIs would be delivered too.
        resolver.registerContentObserver(DatabaseConstants.URI_SCAN_LIST, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        });
        ContentValues reading = new ContentValues();
        reading.put("save_name", "new");
        resolver.insert(DatabaseConstants.URI_SCAN_LIST, reading);
        resolver.update(DatabaseConstants.URI_SCAN_LIST, reading, null, null);
        // Exactly two notifications, both with the table URI: one for the insert and one for the
        // update, which has no selection.
        assertEquals(List.of(DatabaseConstants.URI_SCAN_LIST, DatabaseConstants.URI_SCAN_LIST), told);
    }

    @Test
    public void libraryBrowserListsTheProvidersRowsByIdAndShowsRelativeDosage() {
        // Id 7 is inserted before id 3, so the list order shows whether rows come sorted by id.
        for (int id : new int[] {7, 3}) {
            SherlockLibrarySample sample = new SherlockLibrarySample();
            sample.id = id;
            sample.customer.name = "Garage";
            sample.color_ref1 = "Ref" + id;
            sample.color_code1 = "C" + id;
            sample.swatch_category.value = "Metallic";
            sample.lab_values = new double[] {50, 10, id};
            sample.colors[2] = 0.75;
            sample.colors[9] = 0.25;
            SherlockLibraryUtils.addSampleToDatabase(RuntimeEnvironment.getApplication(), sample);
        }
        launch();
        tap(R.id.browseButton);
        assertEquals("Library Browser", title());
        ListView list = activity.findViewById(R.id.library_browser_list);
        assertEquals(2, list.getCount());
        // Row 0 holds id 3; its title is customer name, reference and code joined by spaces.
        assertEquals("Garage Ref3 C3", text(list.getAdapter().getView(0, null, list), R.id.library_row_title));
        assertEquals("Category: Metallic", text(list.getAdapter().getView(1, null, list), R.id.library_row_subtitle));

        // Position 1 is id 7, so the sample page shows Ref7.
        item(R.id.library_browser_list, 1);
        assertEquals("Library Sample", title());
        assertEquals("Garage Ref7 C7", text(activity.findViewById(R.id.contentContainer), R.id.formula_title_label));
        assertEquals("Relative Dosage", text(activity.findViewById(R.id.contentContainer), R.id.pigment_table_heading));
        ListView pigments = activity.findViewById(R.id.formula_pigment_list);
        View row = pigments.getAdapter().getView(0, null, pigments);
        // Row 0 shows colors[2], 0.75, as 75.0 %; the mass label is hidden because the browser
        // shows relative dosage, not an amount.
        assertEquals("75.0 %", text(row, R.id.pigment_percent_label));
        assertEquals(View.GONE, row.findViewById(R.id.pigment_mass_label).getVisibility());
    }

    @Test
    public void eachSettingAndDialog() {
        launch();
        // The settings under test are stored in this preference file; each assert reads it back
        // after a change.
        SharedPreferences prefs = activity.getSharedPreferences("SherlockPreferencesMain", 0);
        // A username is stored first so that clearing the user can be seen to blank it.
        activity.getSharedPreferences("SherlockUserID", 0).edit().putString("username", "demo").commit();
        tap(R.id.bottomBarItemFifth);
        ListView list = activity.findViewById(R.id.settings_list);

        item(R.id.settings_list, 1);
        // Row 1 switches units; its subtitle then reads Imperial (oz) and the maximum dose becomes
        // 50.
        assertEquals("Imperial (oz)", text(list.getAdapter().getView(1, null, list), R.id.textSubtitle));
        // The default 0 makes the assert fail if maxDose was never written.
        assertEquals(50f, prefs.getFloat("maxDose", 0), 0);
        item(R.id.settings_list, 2);
        assertFalse(prefs.getBoolean("autoMode", true));
        item(R.id.settings_list, 5);
        assertTrue(prefs.getBoolean("color_correction", false));

        item(R.id.settings_list, 3);
        // 60 is above the 50 oz maximum, so the toast names that maximum with two decimals; 12.5
        // is then stored.
        answer(R.id.default_dose_field, "60");
        assertEquals(activity.getString(R.string.max_dose_warning) + " 50.00 oz", toast());
        item(R.id.settings_list, 3);
        answer(R.id.default_dose_field, "12.5");
        assertEquals(12.5f, prefs.getFloat("defaultUserDosage", 0), 0);

        item(R.id.settings_list, 4);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_good)).setText("7");
        // 7 for good with 5 for poor is in the wrong order and gives the order error toast; 2 and
        // 5 then store 5 as redThreshold.
        answer(R.id.et_poor, "5");
        assertEquals(activity.getString(R.string.threshold_order_error), toast());
        item(R.id.settings_list, 4);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_good)).setText("2");
        answer(R.id.et_poor, "5");
        assertEquals(5f, prefs.getFloat("redThreshold", 0), 0);

        item(R.id.settings_list, 6);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(100);
        assertEquals(activity.getString(R.string.user_cleared), toast());
        // Clearing leaves an empty username rather than removing the key, since the null default
        // would show otherwise.
        assertEquals("", activity.getSharedPreferences("SherlockUserID", 0).getString("username", null));

        // Rows 9 and 10 open pages; back returns to the settings list before the next tap.
        item(R.id.settings_list, 9);
        assertEquals("Regulatory Information", title());
        activity.onBackPressed();
        item(R.id.settings_list, 10);
        assertEquals("Disclaimers", title());
    }
}
