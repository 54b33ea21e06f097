/*
 * Renders one list row per pigment in a formula. Each row has a swatch filled with the pigment's
 * colour, its name, and its relative dose as a percentage. An optional mass line in grams or
 * ounces appears only when a total dose has been set. Rows are reused through a Holder stored in
 * each row's tag, as in the other list adapter.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockPigment;

import java.util.List;
import java.util.Locale;

public class SherlockPigmentAdapter extends ArrayAdapter<SherlockPigment> {

    private Context context;

    public SherlockPigmentAdapter(Context context, int resource,  List<SherlockPigment> items) {
        super(context, resource, items);
        this.context = context;
    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            SherlockPigmentAdapter.Holder holder = null;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new SherlockPigmentAdapter.Holder();

                // Passing the parent with attach set to false applies the list's layout parameters
                // without adding the row. The list adds the returned view itself.
                row = inflater.inflate(R.layout.formula_pigment_row, parent, false);
                holder.tvPigmentName = row.findViewById(R.id.pigment_name_label);
                holder.tvPigmentMass = row.findViewById(R.id.pigment_mass_label);
                holder.tvPigmentPercent = row.findViewById(R.id.pigment_percent_label);
                holder.pigmentColorView = row.findViewById(R.id.pigment_color_view);

                row.setTag(holder);

            } else {
                // This cast relies on every recycled row having been inflated above with a Holder
                // tag.
                holder = (SherlockPigmentAdapter.Holder)row.getTag();
            }

            final SherlockPigment pigment = getItem(position);

            // When the item is null, the recycled row is returned unchanged and keeps whatever it
            // last displayed.
            if (pigment != null && holder != null) {
                //Set Pigment Percent
                String txtPigmentPercent = String.format(Locale.US, "%.1f %%", pigment.relativeDose * 100);

                //Set pigment color view
                GradientDrawable fill = new GradientDrawable();
                fill.setColor(pigment.pigmentColor);
                fill.setStroke(2,
                        ContextCompat.getColor(context, R.color.black));
                holder.pigmentColorView.setBackground(fill);


                //Set Pigment Name
                holder.tvPigmentName.setText(pigment.pigmentName);

                //Set Relative Pigment Percent
                holder.tvPigmentPercent.setText(txtPigmentPercent);

                //Set Pigment Mass (Dose) if one has been set
                if (pigment.totalDose > 0) {
                    String units =  pigment.unitsMetric ? "g" : "oz";
                    // Metric masses get one decimal and imperial masses two, so 12.345 shows as
                    // "12.3 g" and 0.456 as "0.46 oz".
                    String formatter = pigment.unitsMetric ? "%.1f " : "%.2f ";
                    String pigmentDose = String.format(Locale.US, formatter, pigment.totalDose) + units;
                    holder.tvPigmentMass.setText(pigmentDose);
                    holder.tvPigmentMass.setVisibility(View.VISIBLE);
                } else {
                    holder.tvPigmentMass.setVisibility(View.GONE);
                }
            }


            return row;
        }

    /**
     * View Holder
     */
    private static class Holder {
        TextView tvPigmentName;
        TextView tvPigmentMass;
        TextView tvPigmentPercent;
        View pigmentColorView;
    }
}
