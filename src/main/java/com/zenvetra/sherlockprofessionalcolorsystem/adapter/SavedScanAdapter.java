/*
 * Lists saved scans as single-line rows. Each row shows the sample's save name when one is set and
 * non-empty. Otherwise it shows a label built from the save date, the customer name and the first
 * color reference and code. The date comes from the static getDate helper, which formats epoch
 * milliseconds with a given pattern in the US locale.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SavedScanAdapter extends ArrayAdapter<SherlockLibrarySample> {

    private Context context;

    public SavedScanAdapter(Context context, int resId, List<SherlockLibrarySample> objects) {
        super(context, resId, objects);
        this.context = context;
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the default time zone, so the same instant
     * can print as a different day on devices in other zones.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

        return formatter.format(new Date(milliSeconds));
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent skips resolving the row root's layout parameters
            // against the list.
            convertView = inflater.inflate(R.layout.saved_scan_row, null);

            holder.textView = convertView.findViewById(R.id.saved_entry_title);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        SherlockLibrarySample item = getItem(position);

        // The label is always built, even when a save name then replaces it.
        String title = getDate(item.saveDate,"yyyy-MM-dd") +": "
                + item.customer.name + " " + item.color_ref1 + " " + item.color_code1;

        String scanName = title;
        // The null check comes before equals, so a missing name and an empty name both fall back
        // to the date label.
        if(item.saveName!=null && !item.saveName.equals("")){
            scanName = item.saveName;
        }
        holder.textView.setText(scanName);

        return convertView;
    }

    private class Holder {
        TextView textView;
    }
}
