/*
 * Builds the settings screen as one list: a settings section whose subtitles mirror stored
 * preferences, an about section that carries the app version, and a device-info section added only
 * when connected is true. onCreateView reads the preferences from the "SherlockPreferencesMain"
 * store and then createMenu fills the adapter. Each toggle flips a field, writes it back and calls
 * createMenu again so its subtitle shows the new value. Row taps are sent by list position to
 * local toggles, dialogs, the browser or the host activity. The host must implement
 * SettingsListFragmentListener and is told the fragment tag on attach.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.adapter.SettingsListAdapter;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockDefaults;

public class SettingsFragment extends Fragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    private static final String screenName = "Settings Page";
    /**
     * Passed to createMenu by every toggle, so a rebuild keeps the device-info section only while
     * this is true.
     */
    public boolean connected = false;
    /**
     * batteryString, hardwareRevision, firmwareRevision and serialNumber become device-info
     * subtitles, read at the moment createMenu runs, so they must hold their values before the
     * list is rebuilt.
     */
    public String batteryString = "";
    public String firmwareRevision = "";
    public String hardwareRevision = "";
    public String manufacturer = "";
    public String serialNumber = "";
    public String softwareRevision = "";
    Context context;
    // Store references to preferences
    SharedPreferences appSettings;
    /**
     * Holds the saved username and password, which the reset confirmation in clearUserInfo blanks.
     */
    SharedPreferences userInfoSettings;
    /**
     * These boxed flags are filled in onCreateView before createMenu unboxes them for subtitles,
     * and the toggles flip and persist them.
     */
    Boolean unitsMetric;
    Boolean colorCorrection;
    Boolean modeAuto;
    double defaultDose;
    double amberThreshold;
    double redThreshold;
    /**
     * The attached activity, set in onAttach; every host callback in this fragment goes through
     * it.
     */
    SettingsListFragmentListener mListener;

    private ListView mListView;
    private SettingsListAdapter adapter;

    /**
     * The instance number travels in the arguments bundle under "argsInstance", which the
     * framework keeps when it re-creates the fragment.
     */
    public static SettingsFragment newInstance(int instance) {

        SettingsFragment settingsFragment = new SettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("argsInstance", instance);
        settingsFragment.setArguments(bundle);

        return settingsFragment;
    }

    // Store reference to the listening Activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, at attach time, rather than
            // at its first callback.
            mListener = (SettingsListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SettingsListFragmentAdapter");
        }

        // Add current fragment tag to new clear session task
        mListener.settingsListFragmentTag(getTag());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity context, used by the adapter, the preference stores and the reset dialog.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Find, initiate and add listview
        mListView = view.findViewById(R.id.settings_list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // The adapter must exist before createMenu runs, because createMenu starts by clearing it.
        adapter = new SettingsListAdapter(context);

        // Initialize preferences from SharedPreferences
        appSettings = context.getSharedPreferences("SherlockPreferencesMain",
                Context.MODE_PRIVATE);
        // Stored user credentials
        userInfoSettings = context.getSharedPreferences("SherlockUserID",
                Context.MODE_PRIVATE);

        // Initialize preferences
        unitsMetric = appSettings
                .getBoolean("unitsMetric", SherlockDefaults.UNITS_METRIC);
        modeAuto = appSettings.getBoolean("autoMode",
                SherlockDefaults.MODE_AUTO);
        // Read as floats and widened to double; the SherlockDefaults value is used when a key has
        // never been written.
        defaultDose = appSettings.getFloat("defaultUserDosage", SherlockDefaults.DEFAULT_DOSE_METRIC);
        amberThreshold = appSettings.getFloat("amberThreshold", SherlockDefaults.MATCH_AMBER_THRESHOLD);
        redThreshold = appSettings.getFloat("redThreshold", SherlockDefaults.MATCH_RED_THRESHOLD);
        colorCorrection = appSettings.getBoolean("color_correction", SherlockDefaults.COLOR_CORRECTION);

        // Runs only after every flag above is loaded, since the subtitles unbox them; it uses
        // whatever value connected holds at this point.
        createMenu(connected);

        // Set the listview adapter
        if (adapter != null) {
            mListView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requested only once the view and its list exist.
        mListener.getDeviceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes an AppCompatActivity host; the title is set on every resume, so returning from
        // another screen restores it.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(getString(R.string.settings_title));
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }


    /**
     * Rebuilds every row from scratch; because the adapter is cleared first, repeated calls never
     * duplicate entries.
     */
    public void createMenu(boolean connected) {
        adapter.clearSettingsList();

        PackageInfo pkgInfo = null;
        try {
            // Looks up the app version for the about section; if the lookup fails, version stays
            // empty and that row gets a blank subtitle.
            pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        if (pkgInfo != null) {
            version = pkgInfo.versionName;
        }

        // An entry gets a subtitle only if its text exactly equals one of three known labels;
        // every other entry gets an empty subtitle.
        String[] settingsList = context.getResources().getStringArray(R.array.settings_list);

        // Add settings section header
        adapter.addSectionHeaderItem(getString(R.string.settings_heading));

        // Add pages
        String subtitle;
        for (int i = 0; i < settingsList.length; i++) {
            subtitle = "";
            if (settingsList[i].equals(getString(R.string.measurement_units))) {
                subtitle = getString(unitsMetric ?
                        R.string.metric_label : R.string.imperial_label);
            } else if (settingsList[i].equals(getString(R.string.formula_mode))) {
                subtitle = getString(modeAuto ?
                        R.string.use_closest : R.string.show_list);
            } else if (settingsList[i].equals(getString(R.string.color_difference))) {
                subtitle = getString(colorCorrection ?
                        R.string.enabled : R.string.disabled);
            }
            adapter.addItem(settingsList[i], subtitle);
        }
        String[] aboutList = context.getResources().getStringArray(R.array.about_list);

        // Add about section header
        adapter.addSectionHeaderItem(getString(R.string.about));

        // Add about pages
        for (int i = 0; i < aboutList.length; i++) {
            subtitle = "";
            // Only the second-to-last about entry shows the version: with four entries, i == 2
            // gets it.
            if (i == aboutList.length - 2) {
                subtitle = version;
            }
            adapter.addItem(aboutList[i], subtitle);
        }

        // Connected device info
        if (connected) {
            // Five fixed rows follow the about section; the first shows the disconnect label as
            // its subtitle, and its tap is handled as position 14.
            adapter.addSectionHeaderItem(getString(R.string.device_info));
            adapter.addItem(getString(R.string.connected), getString(R.string.disconnect));
            adapter.addItem(getString(R.string.batt_level), batteryString);
            adapter.addItem(getString(R.string.hardware_version), hardwareRevision);
            adapter.addItem(getString(R.string.firmware_version), firmwareRevision);
            adapter.addItem(getString(R.string.serial_number), serialNumber);
        }

        // Tells the ListView to redraw from the refilled adapter.
        adapter.notifyDataSetChanged();

        // Set again on each rebuild, replacing the previous listener.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Positions count every adapter row, headers included: row 0 is the settings
                // header, so the first settings entry is position 1. These numbers match only
                // while the string arrays keep their length and order, and positions with no case,
                // such as row 0, do nothing.
                switch (position) {
                    case 1:
                        toggleMeasurementUnits();
                        break;

                    case 2:
                        toggleFormulaMode();
                        break;

                    case 3:
                        showDefaultDoseDialog();
                        break;

                    case 4:
                        showThresholdDialog();
                        break;

                    case 5:
                        toggleColorDifference();
                        break;

                    case 6:
                        clearUserInfo();
                        break;

                    case 8:
                        launchWebBrowser("http://www.maker.example");
                        break;

                    case 9:
                        mListener.showRegInfo();
                        break;

                    case 10:
                        mListener.showDisclaimers();
                        break;

                    case 12:
                        launchWebBrowser("http://survey.example/s3/feedback");
                        break;

                    case 14:
                        mListener.settingsListDisconnect();
                        break;
                }
            }
        });
    }


    /**
     * The host activity receives the tag on attach and a device-state request once the view
     * exists. It also handles registration info, disclaimers, disconnect and, after a confirmed
     * reset, clearing library samples.
     */
    public interface SettingsListFragmentListener {
        void settingsListFragmentTag(String tag);

        void clearLibrarySamples();

        void showRegInfo();

        void settingsListDisconnect();

        void getDeviceState();

        void showDisclaimers();
    }

    public void launchWebBrowser(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void toggleColorDifference() {
        // Flips the flag, persists it with apply (written in the background), then rebuilds the
        // list so the enabled or disabled label follows.
        colorCorrection = !colorCorrection;

        SharedPreferences.Editor editor = appSettings.edit();
        // Save preferences to SharedPreferences
        editor.putBoolean("color_correction", colorCorrection);
        editor.apply();

        createMenu(connected);
    }

    private void toggleMeasurementUnits() {
        float maxVal, minVal, defaultVal;
        // Switching units also rewrites the dose bounds and resets the stored default dose to the
        // new unit's default, so an earlier custom dose is replaced, not converted.
        unitsMetric = !unitsMetric;
        if (unitsMetric) {
            // Metric values
            maxVal = SherlockDefaults.MAX_DOSE_METRIC;
            minVal = SherlockDefaults.MIN_DOSE_METRIC;
            defaultVal = SherlockDefaults.DEFAULT_DOSE_METRIC;
        } else {
            // Imperial values
            maxVal = SherlockDefaults.MAX_DOSE_IMPERIAL;
            minVal = SherlockDefaults.MIN_DOSE_IMPERIAL;
            defaultVal = SherlockDefaults.DEFAULT_DOSE_IMPERIAL;
        }

        SharedPreferences.Editor editor = appSettings.edit();
        // Save preferences for new units
        editor.putBoolean("unitsMetric", unitsMetric);
        editor.putFloat("maxDose", maxVal);
        editor.putFloat("minDose", minVal);
        editor.putFloat("defaultUserDosage", defaultVal);
        editor.apply();

        createMenu(connected);
    }


    private void toggleFormulaMode() {
        // Follows the same flip, persist and rebuild steps as the other toggles, under the
        // "autoMode" key.
        modeAuto = !modeAuto;
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putBoolean("autoMode", modeAuto);
        editor.apply();
        createMenu(connected);
    }

    private void showDefaultDoseDialog() {
        // Shown under the tag "default_dose" on this fragment's manager.
        DialogFragment defaultDoseDialog = new DefaultDoseDialogFragment();
        defaultDoseDialog.show(getFragmentManager(), "default_dose");
    }

    private void showThresholdDialog() {
        // The thresholds dialog reads and saves its values itself; this list shows no subtitle for
        // them, so nothing is rebuilt afterwards.
        DialogFragment thresholdDialog = new ThresholdsFragment();
        thresholdDialog.show(getFragmentManager(), "thresholds");
    }

    /**
     * Asks for confirmation before anything is erased.
     */
    private void clearUserInfo() {
        // Clear all samples alert dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(getString(R.string.confirm_reset));
        alert.setMessage(getString(R.string.erase_samples));

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clear stored credentials and library samples
                SharedPreferences.Editor userSettingsEditor = userInfoSettings.edit();
                // Credentials are overwritten with empty strings rather than removed, and then the
                // host clears the stored library samples.
                userSettingsEditor.putString("username", "");
                userSettingsEditor.putString("password", "");
                userSettingsEditor.apply();
                mListener.clearLibrarySamples();
            }
        });

        // Cancel only dismisses the dialog and changes nothing.
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }
}
