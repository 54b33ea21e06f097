/*
 * Shows a dialog for setting the default dose in the unit chosen by the unitsMetric preference.
 * The field is pre-filled with the stored dose, or the unit's default when none is stored. On OK
 * the entry is parsed and checked against the unit's minimum and maximum. An in-range value is
 * stored under "defaultUserDosage" with a success toast, and an out-of-range value only gets a
 * warning toast. The stored number carries no unit, so it is read in whichever unit is active.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockDefaults;

import java.util.Locale;

/**
 * Used to display a pop-up dialog and prompt the user for the default dose size.
 */

public class DefaultDoseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is used both to build the dialog and to read shared preferences.
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //Inflate custom layout view
        final View v = inflater.inflate(R.layout.dialog_dose_setting, null);

        //Get a reference for the text editor
        final EditText etDose = v.findViewById(R.id.default_dose_field);
        TextView unitsLabel = v.findViewById(R.id.units_label);

        //Set dialog message
        builder.setMessage(getString(R.string.set_dose_size));

        //Get saved defaults from shared preferences
        SharedPreferences prefs = context.getSharedPreferences(
                "SherlockPreferencesMain", Context.MODE_PRIVATE);

        //Check unit preference
        final Boolean unitsMetric = prefs.getBoolean(
                "unitsMetric", SherlockDefaults.UNITS_METRIC);

        double defaultDoseSize;
        final double maxDose;
        final double minDose;
        double translatedDoseSize;

        // The default and limits come from the active unit. translatedDoseSize is the same number
        // as defaultDoseSize, since no unit conversion is applied.
        if (unitsMetric) {
            defaultDoseSize = prefs.getFloat("defaultUserDosage", SherlockDefaults.DEFAULT_DOSE_METRIC);
            translatedDoseSize = defaultDoseSize;
            maxDose = SherlockDefaults.MAX_DOSE_METRIC;
            minDose = SherlockDefaults.MIN_DOSE_METRIC;
        } else {
            defaultDoseSize = prefs.getFloat("defaultUserDosage", SherlockDefaults.DEFAULT_DOSE_IMPERIAL);
            translatedDoseSize = defaultDoseSize;
            maxDose = SherlockDefaults.MAX_DOSE_IMPERIAL;
            minDose = SherlockDefaults.MIN_DOSE_IMPERIAL;
        }

        //Set oz or g label
        unitsLabel.setText(unitsMetric ? "g" : "oz");
        // Grams show one decimal and ounces two, so 25 appears as "25.0" and 1.5 as "1.50".
        String numberFormat = unitsMetric ? "%.1f" : "%.2f";
        etDose.setText(String.format(Locale.US, numberFormat, translatedDoseSize));

        //Set preference listener
        builder.setView(v)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Get value from edit text
                        double newDoseSize;
                        try {
                            // Empty or non-numeric text throws NumberFormatException. The handler
                            // returns, the dialog still closes, and nothing is stored or shown.
                            newDoseSize = Double.parseDouble(etDose.getText().toString());
                        } catch (NumberFormatException e) {
                            //Not a number, leave the stored dose unchanged
                            return;
                        }

                        //Warning if dose is outside the allowed range
                        if (newDoseSize < minDose) {
                            String warning = getString(R.string.min_dose_warning);
                            String formatter = unitsMetric ? " %.1f g" : " %.2f oz";
                            warning = warning + String.format(Locale.US, formatter, minDose);
                            Toast.makeText(getActivity(), warning, Toast.LENGTH_SHORT).show();
                        } else if (newDoseSize > maxDose) {
                            String warning = getString(R.string.max_dose_warning);
                            String formatter = unitsMetric ? " %.1f g" : " %.2f oz";
                            warning = warning + String.format(Locale.US, formatter, maxDose);
                            Toast.makeText(getActivity(), warning, Toast.LENGTH_SHORT).show();
                        } else {
                            //Store value
                            setDefaultDose(newDoseSize);

                            //Display success to user
                            Toast.makeText(getActivity(), getString(R.string.set_dose_success), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Leaving this empty still dismisses the dialog and keeps the stored dose.
                    public void onClick(DialogInterface dialog, int id) {
                        //Dismiss without changes
                    }
                });

        return builder.create();
    }

    /**
     * Narrows the dose to float because the preference is read back with getFloat. apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    private void setDefaultDose(double dose) {
        //Store in shared preferences
        SharedPreferences prefs = getContext().getSharedPreferences(
                "SherlockPreferencesMain", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // This key matches the one read when the dialog is built, so the next dialog opens with
        // this value.
        editor.putFloat("defaultUserDosage", (float) dose);
        editor.apply();
    }
}
