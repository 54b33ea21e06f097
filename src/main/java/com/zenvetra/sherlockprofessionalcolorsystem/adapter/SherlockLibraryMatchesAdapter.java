/*
 * Renders each library sample as one list row. The title joins the category, customer name,
 * reference and code, and the subtitle shows delta E to one decimal. A swatch shows the sample's
 * Lab reading converted to sRGB under the D50 2° illuminant. A stoplight icon is tinted green,
 * amber or red by comparing delta E against two thresholds read from shared preferences. Rows are
 * recycled through a Holder kept in each row's tag.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockDefaults;

import java.util.List;
import java.util.Locale;

public class SherlockLibraryMatchesAdapter extends ArrayAdapter<SherlockLibrarySample> {

    private Context context;

    /**
     * Delta E below amberThreshold is green, below redThreshold is amber, and anything else is
     * red. Both are read once in the constructor, so a later preference change only shows in
     * adapters built afterwards.
     */
    private double redThreshold, amberThreshold;

    /**
     * When true, the swatch is drawn from lab_reader2_values instead of lab_values. The title,
     * subtitle and stoplight do not depend on this flag.
     */
    private Boolean useLAB2 = false;

    public SherlockLibraryMatchesAdapter(Context context, int resource, List<SherlockLibrarySample> items, Boolean useLAB2) {
        super(context, resource, items);
        this.context = context;

        this.useLAB2 = useLAB2;

        // This is the same preference file the dose dialog writes to. The thresholds are stored as
        // floats and widened to double here.
        SharedPreferences prefs = context.getSharedPreferences(
                "SherlockPreferencesMain", Context.MODE_PRIVATE);

        //Get threshold levels
        amberThreshold = prefs.getFloat("amberThreshold", SherlockDefaults.MATCH_AMBER_THRESHOLD);
        redThreshold = prefs.getFloat("redThreshold", SherlockDefaults.MATCH_RED_THRESHOLD);
    }

    /**
     * Builds or reuses a row for the sample at this position and fills every view from that sample
     * alone, so a recycled row keeps nothing from its previous item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder = null;

        // A row is inflated only when the list supplies none to recycle. Its Holder is stored as
        // the tag so later reuse skips the findViewById lookups.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new Holder();

            row = inflater.inflate(R.layout.library_match_row, null);

            holder.tvTitle = row.findViewById(R.id.library_row_title);
            holder.tvSubtitle = row.findViewById(R.id.library_row_subtitle);
            holder.ivStoplight = row.findViewById(R.id.stoplight_image);
            holder.viewColorSwatch = row.findViewById(R.id.color_view);

            row.setTag(holder);

        } else {
            // This cast relies on every row handed back by the list having been created above with
            // a Holder tag.
            holder = (Holder)row.getTag();
        }

        final SherlockLibrarySample librarySample = getItem(position);

        //Display Row Title - Formatted String
        String txtTitle = librarySample.swatch_category.value + ": " +
                librarySample.customer.name + " " + librarySample.color_ref1 +
                " " + librarySample.color_code1;

        //Display Row Subtitle - Formatted String
        String txtSubtitle = String.format(Locale.US,"Delta E: %.1f", librarySample.deltaE);

        //Compute SRGB values from LAB Values
        double[] xyz = ColorUtils.labToXyz(librarySample.lab_values, Illuminant.D50_2);
        // The colour goes Lab to XYZ to sRGB, and both steps use the same illuminant so the
        // conversion stays consistent.
        short[] sRGB = ColorUtils.xyzTosRGB(xyz, Illuminant.D50_2);

        // The second reading replaces the first conversion, so the lab_values result is only kept
        // when useLAB2 is false.
        if (useLAB2) {
            xyz = ColorUtils.labToXyz(librarySample.lab_reader2_values, Illuminant.D50_2);
            sRGB = ColorUtils.xyzTosRGB(xyz, Illuminant.D50_2);
        }

        //Set the row title and subtitle
        holder.tvTitle.setText(txtTitle);
        holder.tvSubtitle.setText(txtSubtitle);

        //Draw the color swatch
        GradientDrawable fill = new GradientDrawable();
        // The short components are widened to int for Color.rgb.
        fill.setColor(Color.rgb(sRGB[0], sRGB[1], sRGB[2]));
        // Adds a 2-pixel black outline so light colours stay visible against the row background.
        fill.setStroke(2,
                ContextCompat.getColor(context, R.color.black));
        holder.viewColorSwatch.setBackground(fill);

        //Set the stoplight icon color
        if (librarySample.deltaE < amberThreshold) {
            holder.ivStoplight.setColorFilter(ContextCompat.getColor(context, R.color.stoplightGreen));
        } else if (librarySample.deltaE < redThreshold) {
            holder.ivStoplight.setColorFilter(ContextCompat.getColor(context, R.color.stoplightAmber));
        } else {
            holder.ivStoplight.setColorFilter(ContextCompat.getColor(context, R.color.stoplightRed));
        }

        return row;
    }

    /**
     * View Holder
     */
    private class Holder {
        /**
         * These fields are filled once at inflation and read on every reuse of the row.
         */
        TextView tvTitle;
        TextView tvSubtitle;
        ImageView ivStoplight;
        View viewColorSwatch;
    }
}
