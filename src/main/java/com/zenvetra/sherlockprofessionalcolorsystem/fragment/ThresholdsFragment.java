/*
 * Shows a dialog for editing the amber and red match thresholds, stored as floats in the
 * "SherlockPreferencesMain" store. The fields are prefilled from the saved values, or from
 * SherlockDefaults when none exist. On OK the input is parsed and checked before anything is
 * saved, and a toast reports the outcome. Cancel leaves the stored values unchanged.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockDefaults;

import java.util.Locale;

public class ThresholdsFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Get the main layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate the layout - we need to pass null as the root parent
        // Because this is being inflated within a dialog
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_match_thresholds, null);

        // The layout ids et_good and et_poor hold the amber and red values respectively.
        final EditText etAmberThreshold = view.findViewById(R.id.et_good);
        final EditText etRedThreshold = view.findViewById(R.id.et_poor);

        // Set the dialog message
        builder.setMessage(getString(R.string.threshold_setting_message));

        // Get previous thresholds
        SharedPreferences appSettings = context.getSharedPreferences("SherlockPreferencesMain", Context.MODE_PRIVATE);
        double amberThreshold = appSettings.getFloat("amberThreshold", SherlockDefaults.MATCH_AMBER_THRESHOLD);
        double redThreshold = appSettings.getFloat("redThreshold", SherlockDefaults.MATCH_RED_THRESHOLD);
        // Locale.US makes the decimal separator a dot, which Double.parseDouble accepts later. One
        // decimal also hides float rounding: a stored 2.1 reads back as 2.0999999046325684 and
        // shows as 2.1.
        etAmberThreshold.setText(String.format(Locale.US, "%.1f", amberThreshold));
        etRedThreshold.setText(String.format(Locale.US, "%.1f", redThreshold));

        // Add the inflated layout to the AlertDialog
        builder.setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        double amberThreshold;
                        double redThreshold;
                        // Both values must parse; if either is empty or malformed, nothing is
                        // saved.
                        try {
                            amberThreshold = Double.parseDouble(etAmberThreshold.getText().toString());
                            redThreshold = Double.parseDouble(etRedThreshold.getText().toString());
                        } catch (NumberFormatException e) {
                            // Empty or malformed input is rejected like a non-positive value
                            Toast.makeText(getActivity(), getString(R.string.threshold_zero),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Try to save values to SharedPreferences
                        if (redThreshold > amberThreshold && amberThreshold > 0) {
                            // Saved only when 0 < amber < red; for example, amber 2.0 with red 5.0
                            // passes.
                            setThresholds(amberThreshold, redThreshold);
                            Toast.makeText(getActivity(), getString(R.string.threshold_success),
                                    Toast.LENGTH_SHORT).show();
                        } else if (redThreshold <= 0 || amberThreshold <= 0) {
                            // Reached when the order check fails and either value is non-positive,
                            // for example amber 2 with red -1.
                            Toast.makeText(getActivity(), getString(R.string.threshold_zero),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Both values are positive but red is not above amber, for example
                            // amber 3 with red 3, or amber 5 with red 2.
                            Toast.makeText(getActivity(), getString(R.string.threshold_order_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel needs no action; the dialog dismisses itself.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        return builder.create();
    }

    private void setThresholds(double amber, double red) {
        // Values are narrowed to float to match the getFloat reads, so they keep only float
        // precision.
        SharedPreferences appSettings = getContext().getSharedPreferences("SherlockPreferencesMain", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putFloat("amberThreshold", (float) amber);
        editor.putFloat("redThreshold", (float) red);
        editor.apply();
    }
}
