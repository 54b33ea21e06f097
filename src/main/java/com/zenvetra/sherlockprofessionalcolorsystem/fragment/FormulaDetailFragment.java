/*
 * Shows one library sample as a formula: a colour swatch, a table of the pigments it uses and, for
 * a saved formula, the user's dosage, a colour-difference value with a stoplight tint and an
 * action menu. Callers must set librarySample through setLibrarySample and set isSavedDetail
 * before the view is created, since onViewCreated, onResume and createPigmentList read both.
 * onViewCreated converts the sample's Lab values to XYZ and sRGB under D50, hands both to a child
 * SherlockSwatchFragment, builds the pigment list and fills the labels. The delete action removes
 * the photo file and the database row, then asks the host through FormulaDetailFragmentListener to
 * pop this fragment.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.sherlockprofessionalcolorsystem.MainActivity;
import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.adapter.SherlockPigmentAdapter;
import com.zenvetra.sherlockprofessionalcolorsystem.provider.DatabaseHelper;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockDefaults;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockPigment;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FormulaDetailFragment extends Fragment {

    /**
     * Set in onResume to a fixed label chosen by isSavedDetail.
     */
    private String screenName;

    /**
     * A Boolean object that is unboxed in several places, so it must be non-null before
     * onViewCreated runs; true selects the saved-formula layout and menu.
     */
    public Boolean isSavedDetail;
    public SherlockLibrarySample librarySample;
    /**------------------fragment----------------------*/
    private SherlockPigmentAdapter pigmentAdapter;
    /**
     * Rebuilt on every onViewCreated and placed in the swatch container by a child transaction.
     */
    SherlockSwatchFragment swatchFragment;
    FormulaDetailFragmentListener mListener;
    /**-----------------------resource-----------------------*/
    ArrayList<SherlockPigment> pigmentList;
    /**------------------Layout----------------------*/
    RelativeLayout dosageLayout;
    ListView lvPigments;
    TextView tvCategoryLabel, tvDelta, tvDosage, tvDosageHeading, tvPigmentsHeading, tvTitleLabel, tvUnits;
    View view;
    Context context;

    public interface FormulaDetailFragmentListener {
        void popFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host does not implement the listener, which
            // deleteCurrentFormula needs in order to pop this fragment.
            mListener = (FormulaDetailFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FormulaDetailFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached, so a later onCreateView returns the same hierarchy and
        // skips init, keeping the fields found there valid. The colour-difference block is hidden
        // here for every sample.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_formula_detail, container, false);
            ConstraintLayout deltaELayout = view.findViewById(R.id.ColorDifferenceLayout);
            deltaELayout.setVisibility(View.GONE);
            init();
        }
        return view;
    }

    private void init() {

        dosageLayout = view.findViewById(R.id.formula_dosage_layout);
        lvPigments = view.findViewById(R.id.formula_pigment_list);
        tvCategoryLabel = view.findViewById(R.id.formula_category_label);
        tvDelta = view.findViewById(R.id.formula_de_label);
        tvDosage = view.findViewById(R.id.formula_dosage_label);
        tvDosageHeading = view.findViewById(R.id.formula_dosage_heading);
        tvPigmentsHeading = view.findViewById(R.id.pigment_table_heading);
        tvTitleLabel = view.findViewById(R.id.formula_title_label);
        tvUnits = view.findViewById(R.id.formula_units_label);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup variables
        double[] xyzValues = ColorUtils.labToXyz(librarySample.lab_values, Illuminant.D50_2);
        short[] rgb;
        int color;

        boolean isUseLab2=false;
        // If the host is not a MainActivity the cast throws, the trace is printed and the first
        // Lab reading is kept.
        try {
            isUseLab2 = ((MainActivity)getActivity()).getUseLAB2();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isUseLab2) {
            xyzValues = ColorUtils.labToXyz(librarySample.lab_reader2_values, Illuminant.D50_2);
        }

        // The same D50 illuminant is used in both steps, so the swatch colour matches the XYZ
        // values given to the swatch fragment.
        rgb = ColorUtils.xyzTosRGB(xyzValues, Illuminant.D50_2);

        color = Color.rgb(rgb[0], rgb[1], rgb[2]);

        swatchFragment = SherlockSwatchFragment.newInstance(color);

        // The swatch receives both the display colour and the XYZ values it was derived from.
        swatchFragment.setXyzColor(xyzValues);

        // Must run before the adapter is built, since it replaces pigmentList with a new list.
        createPigmentList();
        pigmentAdapter = new SherlockPigmentAdapter(context.getApplicationContext(), R.layout.formula_pigment_row, pigmentList);
        if (pigmentAdapter != null) {
            lvPigments.setAdapter(pigmentAdapter);
        }

        tvCategoryLabel.setText(librarySample.swatch_category.value);
        tvTitleLabel.setText(librarySample.customer.name + " " + librarySample.color_ref1 + " " + librarySample.color_code1);

        // Saved formulas show absolute amounts; library samples show only relative dosage and hide
        // the delta row.
        if (isSavedDetail) {
            String units = librarySample.unitsMetric ? "g" : "oz";
            dosageLayout.setVisibility(View.VISIBLE);
            tvDosageHeading.setText(getString(R.string.dosage));
            // Metric uses one decimal in grams, otherwise two decimals in ounces; for example
            // 12.345 metric gives 12.3 followed by two spaces and g, one space from the format and
            // one added before the unit.
            String dosage = String.format(Locale.US, librarySample.unitsMetric ? "%.1f " : "%.2f ", librarySample.userDosage) + " " + units;
            tvDosage.setText(dosage);
            tvPigmentsHeading.setText(getString(R.string.amount_to_dose));

            // Setup delta unit real quick
            String deltaTxt = getString(R.string.deltaE_compare);
            // The value gets a leading space and one decimal, so a deltaE of 2.36 appears as the
            // label text followed by 2.4.
            String deltaVal = String.format(Locale.US, " %.1f", librarySample.deltaE);
            tvDelta.setText(deltaTxt + deltaVal);
            /*Setup Stoplight Drawable constants*/
            SharedPreferences prefs = context.getSharedPreferences("SherlockPreferencesMain", Context.MODE_PRIVATE);
            // Thresholds come from the SherlockPreferencesMain preferences and fall back to
            // SherlockDefaults when unset.
            float amberThreshold = prefs.getFloat("amberThreshold", SherlockDefaults.MATCH_AMBER_THRESHOLD);
            float redThreshold = prefs.getFloat("redThreshold", SherlockDefaults.MATCH_RED_THRESHOLD);

            Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.stoplight));
            // Each band is a strict upper bound: with amber 2.0 and red 4.0, a deltaE of 1.9 is
            // green, 2.0 to 3.9 is amber, and 4.0 or more is red.
            if (librarySample.deltaE < amberThreshold) {
                DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.stoplightGreen));
            } else if (librarySample.deltaE < redThreshold) {
                DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.stoplightAmber));
            } else {
                DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.stoplightRed));
            }
            tvDelta.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        } else {
            // Library samples hide the dosage block and the colour difference and label the
            // pigment column as relative dosage.
            dosageLayout.setVisibility(View.GONE);
            tvDosageHeading.setVisibility(View.GONE);
            tvPigmentsHeading.setText(getString(R.string.relative_dosage));
            tvDelta.setVisibility(View.GONE);
        }

        // The action menu exists only for saved formulas, so onCreateOptionsMenu is not called for
        // library samples.
        setHasOptionsMenu(isSavedDetail);
        FragmentManager fragManager = getChildFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        // replace swaps out the swatch from any earlier onViewCreated instead of stacking a second
        // one, and the child manager ties it to this fragment's lifecycle.
        transaction.replace(R.id.formula_swatch_container, swatchFragment);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = "";
        // Both the action bar title and screenName follow isSavedDetail and are applied again on
        // each resume.
        if (isSavedDetail) {
            title = getString(R.string.detail);
            screenName = "Saved Formula Detail";
        } else {
            title = getString(R.string.library_sample);
            screenName = "Library Browser Detail";
        }
        // The host must be an AppCompatActivity or the cast throws; a missing action bar is
        // skipped.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Create actionbar menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Delete and share are always enabled; photo is enabled only when the stored path decodes
        // as an image.
        inflater.inflate(R.menu.fragment_saved_detail_action_items, menu);
        MenuItem delete = menu.findItem(R.id.saved_action_delete);
        MenuItem photo = menu.findItem(R.id.saved_action_photo);
        MenuItem share = menu.findItem(R.id.saved_action_share);

        SherlockUtils.tintMenuIcon(context, delete, R.color.button_enabled);
        SherlockUtils.tintMenuIcon(context, share, R.color.button_enabled);

        if (imageFileHasData(librarySample.imagePath)) {
            SherlockUtils.tintMenuIcon(context, photo, R.color.button_enabled);
            photo.setEnabled(true);
        } else {
            SherlockUtils.tintMenuIcon(context, photo, R.color.button_disabled);
            photo.setEnabled(false);
        }
        delete.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        photo.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                deleteCurrentFormula();
                return true;
            }
        });

        photo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The file is checked again at tap time, so a photo that can no longer be decoded
                // does not open a preview.
                if (!librarySample.imagePath.isEmpty()) {
                    if (imageFileHasData(librarySample.imagePath)) {
                        imagePreview();
                    }
                }
                return true;
            }
        });

        share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SherlockUtils.shareLibraryFormula(context, librarySample);
                return true;
            }
        });
    }

    /**-----------------------set Sherlock Library-----------------------*/
    public void setLibrarySample(SherlockLibrarySample mLibrarySample) {
        librarySample = mLibrarySample;
    }

    /**-----------------------create pigment list for table-----------------------*/
    public void createPigmentList() {

        double currentDosage;

        pigmentList = new ArrayList<>();
        String[] names = getResources().getStringArray(R.array.color_names_array);
        int[] pigmentIds = getResources().getIntArray(R.array.colors_array);

        // Each positive entry of colors becomes a row; names and pigmentIds are read at the same
        // index, so both resource arrays must be at least as long as colors.
        for (int i = 0; i < librarySample.colors.length; i++) {

            if (librarySample.colors[i] > 0) {

                // Saved formulas scale the amount by userDosage, so 0.25 with a dosage of 40 gives
                // 10.0; library samples always get 0.
                currentDosage = librarySample.colors[i] * (isSavedDetail ? librarySample.userDosage : 0);

                SherlockPigment newPigment = new SherlockPigment(
                        names[i],
                        librarySample.colors[i],
                        currentDosage,
                        pigmentIds[i],
                        librarySample.unitsMetric
                );
                pigmentList.add(newPigment);
            }
        }
    }

    /**-----------------------check file for data-----------------------*/
    private boolean imageFileHasData(String imagePath) {

        // An empty path never counts as an image.
        if (imagePath.isEmpty()) return false;

        // Only the bounds are decoded, so no pixels are loaded; outWidth is not positive when the
        // path is missing or not a decodable image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        return options.outWidth > 0;

    }

    /**-----------------------delete formula dialog-----------------------*/
    private void deleteCurrentFormula() {
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.delete_confirm))
                .setMessage(getString(R.string.delete_one))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The photo file is deleted first, then the saved row by id, and
                        // popFragment runs last, after both are removed.
                        if (imageFileHasData(librarySample.imagePath)) {
                            File tempFile = new File(librarySample.imagePath);
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }

                        }
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        db.clearSingleSavedScan(librarySample.id);
                        mListener.popFragment();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**-----------------------image view for photo-----------------------*/
    private void imagePreview() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(librarySample.imagePath, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        Bitmap bitmap;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Integer division picks a sample size that brings the image to about two thirds of the
        // screen width: a 3000 px image on a 1080 px screen gives 9000 / 2160 = 4. An image
        // narrower than two thirds of the screen gives 0, which BitmapFactory treats as 1.
        int scale = imageWidth * 3 / (width * 2);
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.inPurgeable = true;
        // Second pass decodes the pixels with the computed sample size; inJustDecodeBounds must be
        // false here or no bitmap is returned.
        bitmap = BitmapFactory.decodeFile(librarySample.imagePath, options);
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);

        // Close has an empty handler because AlertDialog buttons dismiss the dialog on their own.
        new AlertDialog.Builder(context)
                .setTitle(" ")
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setView(image).show();
    }
}
