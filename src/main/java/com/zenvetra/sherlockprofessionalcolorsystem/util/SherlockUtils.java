/*
 * UI helpers that tint a menu icon and share a library sample. shareLibraryFormula builds a
 * plain-text summary of category, customer, refs, dosage, per-pigment amounts, the scan LAB values
 * and delta E. It attaches the sample image through FileProvider only when imageFileHasData finds
 * a readable image at the path, then starts a send intent.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;

import java.io.File;
import java.util.Locale;

public class SherlockUtils {


    public static void tintMenuIcon(Context context, MenuItem item, int color) {
        // The icon is wrapped so the tint works on all API levels; color must be a color resource
        // id, because it is resolved through getColor.
        Drawable menuIcon = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(menuIcon, context.getResources().getColor(color));
        item.setIcon(menuIcon);
    }

    public static void shareLibraryFormula(Context context, SherlockLibrarySample sample) {

        Resources phrases = context.getResources();
        // The names are indexed in parallel with sample.colors, so the array needs at least as
        // many entries as colors.
        String[] colorCodes = phrases.getStringArray(R.array.color_names_array);
        String units;
        String messageBody;
        if(sample.unitsMetric){
            units = "g";
        } else {
            units = "oz";
        }
        //Build the share message from the sample data
        messageBody = context.getString(R.string.share_message_heading) + context.getString(R.string.category) + ": " + sample.swatch_category.value +"\n";
        messageBody = messageBody + sample.customer.name + " " + sample.color_ref1 + " " + sample.color_code1 + "\n";
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        messageBody = messageBody + context.getString(R.string.dosage) + String.format(Locale.US,": %.2f ",sample.userDosage) + units + "\n\n";

        for (int i = 0; i<sample.colors.length; i++){
            // Pigments with zero or negative shares are left out of the message.
            if (sample.colors[i] > 0.0){
                // colors[i] is a fraction of the dose; 0.25 with a dosage of 100 prints "25.00 g
                // (25.0%)".
                double pigmentFactor = sample.colors[i] * sample.userDosage;
                messageBody = messageBody + colorCodes[i] + String.format(Locale.US,": %.2f ",pigmentFactor) + units + String.format(Locale.US," (%.1f%%)\n",sample.colors[i] * 100.0);
            }
        }

        messageBody = messageBody + "\n" + context.getString(R.string.scan_information) + ":\n";
        // scanLab must hold at least three values.
        messageBody = messageBody + String.format(Locale.US,"LAB: %.1f, %.1f, %.1f\n",sample.scanLab[0],sample.scanLab[1],sample.scanLab[2]);
        messageBody = messageBody + String.format(Locale.US,"Delta E: %.1f\n\n",sample.deltaE);

        Uri uri = null;

        // imagePath must be non-null, because imageFileHasData calls isEmpty on it.
        if (imageFileHasData(sample.imagePath)){
            uri = Uri.fromFile(new File(sample.imagePath));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TEXT,  messageBody);
        if (uri != null) {
            File attachment = new File(sample.imagePath);
            try {
                // The authority must match the FileProvider declared for the app. A file outside
                // its configured paths throws IllegalArgumentException, and the share then goes
                // out as text only.
                Uri path = FileProvider.getUriForFile(context, "com.zenvetra.sherlockprofessionalcolorsystem.fileprovider", attachment);
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e("File Selector", "URI error on image attachment");
            }
        }
        // There is no chooser, and if no app handles ACTION_SEND this throws
        // ActivityNotFoundException.
        context.startActivity(intent);
    }

    /**
     * Returns true only when the path names a file whose header decodes with a positive width.
     */
    private static boolean imageFileHasData(String imagePath) {
        if (imagePath.isEmpty()){
            return false;
        }else{
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the header is read and no pixels are allocated.
            // outWidth is set to -1 when the file is missing or cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath,options);
            int width = options.outWidth;

            if (width > 0) {
                return true;
            } else {
                return false;
            }
        }
    }
}
