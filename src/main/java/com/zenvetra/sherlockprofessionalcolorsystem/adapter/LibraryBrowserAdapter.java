/*
 * Shows library color samples as list rows, each with a title, a category subtitle and a filled
 * color swatch. Each sample's Lab values are converted to XYZ and then to sRGB under
 * Illuminant.D50_2, and the three channels fill a GradientDrawable with a thin black border. A
 * flag set at construction switches the swatch to the sample's lab_reader2_values. The stoplight
 * image in every row is hidden.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;

import java.util.List;

public class LibraryBrowserAdapter extends ArrayAdapter<SherlockLibrarySample> {

    private Context context;
    /**
     * A boxed Boolean that the constructor overwrites; a null argument would throw when it is
     * unboxed in getView.
     */
    private Boolean useLAB2 = false;


    public LibraryBrowserAdapter(Context context, int resId, List<SherlockLibrarySample> objects, Boolean showLAB2) {
        super(context, resId, objects);
        this.context = context;
        this.useLAB2 = showLAB2;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the XML layout parameters of the row root are not
            // resolved against the list.
            convertView = inflater.inflate(R.layout.library_match_row, null);

            holder.tvTitle = convertView.findViewById(R.id.library_row_title);
            holder.tvSubtitle = convertView.findViewById(R.id.library_row_subtitle);
            holder.ivStoplight = convertView.findViewById(R.id.stoplight_image);
            holder.viewColorSwatch = convertView.findViewById(R.id.color_view);

            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }
        SherlockLibrarySample data = getItem(position);
        // The title joins the customer name, the first color reference and the first color code
        // with spaces; any null field appears as "null".
        String title = data.customer.name + " " + data.color_ref1 +
                         " " + data.color_code1;
        String subtitle = context.getString(R.string.category) + ": " +data.swatch_category.value;
        // When the flag is set, both conversions run and the first result is discarded.
        short[] colorArray = ColorUtils.xyzTosRGB(ColorUtils.labToXyz(data.lab_values, Illuminant.D50_2),Illuminant.D50_2);
        if (useLAB2) colorArray = ColorUtils.xyzTosRGB(ColorUtils.labToXyz(data.lab_reader2_values,Illuminant.D50_2),Illuminant.D50_2);
        holder.tvTitle.setText(title);
        holder.tvSubtitle.setText(subtitle);

        GradientDrawable shape = new GradientDrawable();

        // Color.rgb expects each channel in the range 0 to 255; the short values widen to int
        // without clamping.
        shape.setColor(Color.rgb(colorArray[0], colorArray[1], colorArray[2]));

        // The stroke width of 2 is in pixels.
        shape.setStroke(2, ContextCompat.getColor(context, R.color.black));

        // A new drawable is built on every bind, so a recycled row never keeps the previous
        // sample's color.
        holder.viewColorSwatch.setBackground(shape);
        holder.ivStoplight.setVisibility(View.GONE);


        return convertView;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    private class Holder {
        TextView tvTitle, tvSubtitle;
        View viewColorSwatch;
        ImageView ivStoplight;
    }
}
