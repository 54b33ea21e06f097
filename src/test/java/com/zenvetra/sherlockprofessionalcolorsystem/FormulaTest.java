/*
 * Robolectric tests of the formula calculator, saved readings and compare screens, fed with Lab
 * values through MainActivity.colorScanned instead of a reader. Each test starts a StubServer,
 * clears saved scans and library samples, and stores two samples, Barn Red and Ocean Blue, whose
 * pigment shares are 0.55, 0.3 and 0.15; launch then opens the Scan tab. Amounts are share times
 * dose, so the default 100 g gives 55.0 g in the first pigment row. The save helper leaves the
 * calculator with back after each reading, so readings can be stored one after another.
 */
package com.zenvetra.sherlockprofessionalcolorsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.sherlockprofessionalcolorsystem.provider.DatabaseHelper;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibraryUtils;

import host.HostContext;
import host.Start;

import java.util.List;
import java.util.Locale;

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

/**
 * Calculator, saved readings and compare (A12-A15) for a library sample and a scanned Lab. Both readers' licence checks
 * always refuse, so each reading begins behind them: MainActivity.colorScanned is what the Scan tab calls with the
 * average of three readings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class FormulaTest {
    /**
     * Barn Red's Lab; the expected ΔE is computed from it with the same ColorUtils.deltaE00 the
     * test imports.
     */
    private static final double[] BARN_RED = {38.2, 41.5, 22.7};
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.clearAllSavedLibrarySamples();
        db.clearAllSavedScans();
        for (int id = 1; id <= 2; id++) {
            SherlockLibrarySample sample = new SherlockLibrarySample();
            sample.id = id;
            sample.customer.name = "Demo";
            sample.color_ref1 = id == 1 ? "Barn Red" : "Ocean Blue";
            sample.color_code1 = "C" + id;
            sample.lab_values = id == 1 ? BARN_RED : new double[] {34.9, -4.1, -31.6};
            // Both readers' Lab values are the same, so the match does not depend on which
            // reader's values are used.
            sample.lab_reader2_values = sample.lab_values;
            // Sample 1 puts 0.55 at colors[0] and sample 2 at colors[1]; both add 0.3 and 0.15, so
            // each sample's shares sum to 1.
            sample.colors[id == 1 ? 0 : 1] = 0.55;
            sample.colors[3] = 0.3;
            sample.colors[8] = 0.15;
            SherlockLibraryUtils.addSampleToDatabase(RuntimeEnvironment.getApplication(), sample);
        }
    }

    @After
    public void tearDown() {
        controller.close();
        server.stop();
    }

    private void launch() {
        controller = Start.launch();
        activity = controller.get();
        run("tap bottomBarItemSecond");
    }

    /** One command of the start. */
    private void run(String line) {
        Start.command(activity, line.split(" ", 3));
        Start.settle(100);
    }

    private void scan(double... lab) {
        // Called with a Lab as the Scan tab calls it with its averaged reading.
        activity.colorScanned(lab);
        Start.settle(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The amount of the pigment in row 0, or "" when the row shows none. */
    private String amount() {
        ListView list = activity.findViewById(R.id.formula_pigment_list);
        // The row is built from the adapter; its mass label is hidden when the screen shows
        // relative dosage only.
        View mass = list.getAdapter().getView(0, null, list).findViewById(R.id.pigment_mass_label);
        return mass.getVisibility() == View.VISIBLE ? ((TextView) mass).getText().toString() : "";
    }

    private static EditText field(View view) {
        // Depth-first: the first EditText among the descendants, or the view itself when it is
        // one, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private void save(String name, double... lab) {
        scan(lab);
        run("menu calc_action_save");
        // The name goes into the first text field found in the save dialog, searched for rather
        // than looked up by id.
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        run("button positive");
        // Back leaves the calculator so the next scan starts from the Scan tab.
        run("back");
    }

    @Test
    public void calculatorForTheClosestMatch() {
        // Color correction is switched on before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("SherlockPreferencesMain", 0).edit()
                .putBoolean("color_correction", true).commit();
        launch();
        double[] lab = {38.5, 41.0, 23.0};
        scan(lab);
        assertEquals("Sample Formula", title());
        assertEquals("Demo Barn Red C1", text(R.id.formula_title_label));
        // ΔE between Barn Red and the scan, one decimal, US format.
        assertEquals(String.format(Locale.US, "ΔE %.1f", ColorUtils.deltaE00(BARN_RED, lab)), text(R.id.formula_de_label));
        assertEquals(" 0.30", text(R.id.lval_label));
        assertEquals("55.0 g", amount());
        // 200 × 0.55 gives 110.0 g.
        run("type dosage_editText 200");
        assertEquals("110.0 g", amount());

        // 5000 is above the 1000 g maximum; once focus leaves the field it is set to 1000 with a
        // warning, and row 0 becomes 550.0 g.
        run("type dosage_editText 5000");
        run("tap formula_title_label"); // outside the field
        assertEquals(activity.getString(R.string.max_dose_warning) + " 1000.0 g", ShadowToast.getTextOfLatestToast());
        assertEquals("1000.0", text(R.id.dosage_editText));
        assertEquals("550.0 g", amount());

        run("back");
        // 60, 0, 0 is far from both samples, so a ΔE warning opens; its negative button stays on
        // the Scan Color screen.
        scan(60, 0, 0);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dE_warning_title),
                text(warning.findViewById(activity.getResources().getIdentifier("alertTitle", "id", activity.getPackageName()))));
        run("button negative");
        assertEquals("Scan Color", title());

        // the library browser shows the library's relative dosage, whatever dose the calculator had
        run("tap bottomBarItemOne");
        run("tap browseButton");
        run("item library_browser_list 0");
        assertEquals("Demo Barn Red C1", text(R.id.formula_title_label));
        assertEquals("", amount());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void saveWithANameAndShare() {
        launch();
        scan(38.5, 41.0, 23.0);
        // At 250 g the White row in the share text is 250 × 0.55 = 137.50 g.
        run("type dosage_editText 250");
        run("menu calc_action_save");
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Barn door");
        run("button positive");
        assertEquals(activity.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());
        List<SherlockLibrarySample> saved = DatabaseHelper.getInstance(activity).getAllSavedScans();
        assertEquals(1, saved.size());
        assertEquals("Barn door", saved.get(0).saveName);
        // The saved record keeps the dose and the scanned Lab.
        assertEquals(250, saved.get(0).userDosage, 0);
        assertEquals(38.5, saved.get(0).scanLab[0], 1e-5);

        run("menu calc_action_share");
        // Share starts an ACTION_SEND whose text holds the dosage, the pigment rows and the Lab.
        Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String message = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains("Dosage: 250.00 g") && message.contains("White: 137.50 g (55.0%)")
                && message.contains("LAB: 38.5, 41.0, 23.0"));
    }

    @Test
    public void savedReadingsListDetailDeleteOneAndAll() {
        launch();
        save("first", 38.5, 41.0, 23.0);
        save("second", 35.0, -4.0, -31.0);
        run("tap bottomBarItemThird");
        ListView list = activity.findViewById(R.id.frag_saved_listView);
        assertEquals(2, list.getCount());
        // Saved readings are listed in the order saved, so second is row 1.
        assertEquals("second", text(list.getAdapter().getView(1, null, list).findViewById(R.id.saved_entry_title)));

        run("item frag_saved_listView 1");
        assertEquals("Detail", title());
        // save() leaves the dose at the 100 g default, so the first pigment shows 55.0 g.
        assertEquals("100.0  g", text(R.id.formula_dosage_label));
        assertEquals("55.0 g", amount());
        run("menu saved_action_delete");
        run("button positive");
        assertEquals(activity.getString(R.string.delete_one_success), ShadowToast.getTextOfLatestToast());
        // The list view is looked up again after the deletion.
        list = activity.findViewById(R.id.frag_saved_listView);
        assertEquals(1, list.getCount());
        assertEquals("first", text(list.getAdapter().getView(0, null, list).findViewById(R.id.saved_entry_title)));

        run("menu saved_action_delete_all");
        run("button positive");
        assertEquals(activity.getString(R.string.delete_all_success), ShadowToast.getTextOfLatestToast());
        // After delete all, both the list and the table are empty.
        assertEquals(0, list.getCount());
        assertEquals(0, DatabaseHelper.getInstance(activity).getAllSavedScans().size());
    }

    @Test
    public void compareTwoSavedReadings() {
        launch();
        save("first", 38.5, 41.0, 23.0);
        save("second", 35.0, -4.0, -31.0);
        List<SherlockLibrarySample> saved = DatabaseHelper.getInstance(activity).getAllSavedScans();
        run("tap bottomBarItemFourth");
        // Each swatch is chosen, then filled from a saved reading: row 0 is first, row 1 is
        // second.
        run("tap swatch1_container");
        run("menu recall_saved");
        run("item frag_saved_listView 0");
        run("tap swatch2_container");
        run("menu recall_saved");
        run("item frag_saved_listView 1");
        assertEquals("Compare Colors", title());
        // first's L is 38.5 and second's b is -31.0.
        assertEquals("38.5", text(activity.findViewById(R.id.values_1).findViewById(R.id.l_value)));
        assertEquals("-31.0", text(activity.findViewById(R.id.values_2).findViewById(R.id.b_value)));
        // The expected ΔE comes from the stored Labs of both readings.
        assertEquals(String.format(Locale.US, "ΔE %.1f", ColorUtils.deltaE00(saved.get(0).scanLab, saved.get(1).scanLab)),
                text(R.id.delta_value));
    }
}
