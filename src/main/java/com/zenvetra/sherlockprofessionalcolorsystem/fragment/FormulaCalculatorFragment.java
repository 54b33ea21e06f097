/*
 * Shows one library color formula with an editable dose and turns that dose into per-pigment
 * weights, beside a swatch, the scan-versus-reference Lab differences and a traffic-light delta E
 * marker. The host activity must implement the listener interface, supply the sample through
 * setLibrarySample and set showWarning before the view is built and resumed. Each edit of the dose
 * text is parsed, written with the units into the sample, and the pigment list adapter is rebuilt;
 * closing the keyboard clamps the dose to the stored minimum and maximum. Menu actions save the
 * formula as a content-resolver row after a name dialog, share it, or capture and preview a photo.
 * Photo files made here are deleted on detach unless a save kept them.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.sherlockprofessionalcolorsystem.MainActivity;
import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.adapter.SherlockPigmentAdapter;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;
import com.zenvetra.sherlockprofessionalcolorsystem.util.DatabaseConstants;
import com.zenvetra.sherlockprofessionalcolorsystem.util.EditTextBackEvent;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockDefaults;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockPigment;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SherlockUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * In this fragment, the user can adjust the dosage of the paint and view the calculated pigment weights.
 */
public class FormulaCalculatorFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; onCreate reports the tag to it and the warning dialog's
     * cancel asks it to pop this view.
     */
    FormulaCalculatorFragmentListener mListener;
    private static final String screenName = "Formula Calculator";
    /**
     * Must be set through setLibrarySample before onViewCreated reads its Lab values;
     * updateFormula and prepareForSave write the current dose, units, user id and photo path back
     * into it.
     */
    public SherlockLibrarySample librarySample;
    /**
     * Unboxed in onResume, so it must be assigned before the fragment resumes; OK in the warning
     * dialog sets it false so later resumes don't show the dialog again.
     */
    public Boolean showWarning;
    /**
     * Path of the last photo file created for capture, or empty when there is none; the photo menu
     * item, prepareForSave and the save dialog each check it with imageFileHasData.
     */
    public String mCurrentPhotoPath;
    SharedPreferences settings;
    View view;
    Context context;
    MenuItem saveItem;
    TextView tvCategoryLabel, tvDelta, tvDosage, tvDosageHeading, tvPigmentsHeading, tvTitleLabel, tvUnits, tvLval,
            tvAval, tvBval;
    ConstraintLayout colorDifferenceLayout;
    SeekBar LseekBar,AseekBar,BseekBar;
    RelativeLayout dosageLayout;
    EditTextBackEvent etDosage;
    ListView lvPigments;
    ArrayList<SherlockPigment> pigmentList;
    private SherlockPigmentAdapter pigmentAdapter;
    SherlockSwatchFragment swatchFragment;
    Boolean unitsMetric;
    /**
     * Dose in grams or ounces per unitsMetric; set to 0 whenever the field's text does not parse.
     */
    double userDosage;
    private static final String TAG = FormulaCalculatorFragment.class.getSimpleName();
    /**
     * Absolute paths of every photo file created here, deleted in onDetach; a path leaves this
     * list only when the save dialog's OK stores a decodable photo.
     */
    ArrayList<String> photosToDelete;

    //callback interface
    public interface FormulaCalculatorFragmentListener {
        void createdFormulaCalculatorFragment(String tag);
        void popView();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails right at attach, with a message
            // naming the activity.
            mListener = (FormulaCalculatorFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FormulaCalculatorFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached activity used later for preferences, dialogs, toasts and the content resolver.
        context = getActivity();
        setHasOptionsMenu(true);
        photosToDelete = new ArrayList<>();
        mListener.createdFormulaCalculatorFragment(getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is held in a field and never cleared, so a rebuilt view returns the
        // same hierarchy and init, with its listeners, runs only once per instance.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_formula_detail, container, false);
            init();
        }
        return view;
    }

    private void init() {
        mCurrentPhotoPath = "";
        //initialize text views
        etDosage = view.findViewById(R.id.dosage_editText);
        lvPigments = view.findViewById(R.id.formula_pigment_list);
        dosageLayout = view.findViewById(R.id.formula_dosage_layout);
        tvCategoryLabel = view.findViewById(R.id.formula_category_label);
        tvDelta = view.findViewById(R.id.formula_de_label);
        tvDosage = view.findViewById(R.id.formula_dosage_label);
        tvDosageHeading = view.findViewById(R.id.formula_dosage_heading);
        tvPigmentsHeading = view.findViewById(R.id.pigment_table_heading);
        tvTitleLabel = view.findViewById(R.id.formula_title_label);
        tvUnits = view.findViewById(R.id.formula_units_label);
        colorDifferenceLayout = view.findViewById(R.id.ColorDifferenceLayout);
        LseekBar = view.findViewById(R.id.LseekBar);
        AseekBar = view.findViewById(R.id.AseekBar);
        BseekBar = view.findViewById(R.id.BseekBar);
        // The bars only display the L, a and b differences set in onViewCreated, so user dragging
        // is blocked.
        LseekBar.setEnabled(false);
        AseekBar.setEnabled(false);
        BseekBar.setEnabled(false);
        tvLval = view.findViewById(R.id.lval_label);
        tvAval = view.findViewById(R.id.aval_label);
        tvBval = view.findViewById(R.id.bval_label);
        tvDosage.setVisibility(View.GONE);
        tvDosageHeading.setText(getString(R.string.dosage));
        tvPigmentsHeading.setText(getString(R.string.amount_to_dose));
        etDosage.setVisibility(View.VISIBLE);
        tvUnits.setVisibility(View.VISIBLE);

        //load default unit settings from preferences
        settings = context.getSharedPreferences("SherlockPreferencesMain", Context.MODE_PRIVATE);
        // Same preference file as onViewCreated and checkInputRange; the stored default dose
        // becomes the starting value that onViewCreated writes into the field.
        unitsMetric = settings.getBoolean("unitsMetric", SherlockDefaults.UNITS_METRIC);
        userDosage = settings.getFloat("defaultUserDosage", SherlockDefaults.DEFAULT_DOSE_METRIC);

        //manage the user dosage input field listeners
        etDosage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for every change, including the clearing done on click or focus and the
                // rewrites from onViewCreated and checkInputRange, so each one recalculates the
                // pigment weights.
                String dosageText = etDosage.getText().toString();
                //detect bad input
                try {
                    userDosage = Double.parseDouble(dosageText);
                } catch (Exception e) {
                    // Empty text, or text like ".", throws in parseDouble, so the dose becomes 0
                    // and every pigment weight shows 0 until a number is typed.
                    userDosage = 0;
                }
                updateFormula();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        //clear field when selected
        etDosage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing runs the text watcher, which drops the dose to 0 until the user types a
                // value.
                etDosage.setText("");
            }
        });
        //clear field when selected
        etDosage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    etDosage.setText("");
                }
            }
        });

        etDosage.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack() {
                // Dismissing the keyboard with back is the point where the typed dose is clamped
                // to the stored range.
                checkInputRange();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reference color converted from Lab to XYZ under D50 2°, used for the swatch; the second
        // reader's Lab set replaces it when the activity asks for it.
        double [] xyz = ColorUtils.labToXyz(librarySample.lab_values, Illuminant.D50_2);
        boolean lab2=false;
        try {
            // Any failure here, such as a host that is not MainActivity, is only logged and leaves
            // the first reader's values in use.
            lab2 = ((MainActivity) getActivity()).getUseLAB2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(lab2){
            xyz = ColorUtils.labToXyz(librarySample.lab_reader2_values, Illuminant.D50_2);
        }
        // XYZ is turned into sRGB components for Color.rgb, giving the swatch's packed color.
        short [] RGB = ColorUtils.xyzTosRGB(xyz, Illuminant.D50_2);
        int sampleColor = Color.rgb(RGB[0],RGB[1],RGB[2]);
        swatchFragment = SherlockSwatchFragment.newInstance(sampleColor);
        swatchFragment.setXyzColor(xyz);
        // Reread so the unit label and the number format below follow the stored setting.
        unitsMetric = settings.getBoolean("unitsMetric", SherlockDefaults.UNITS_METRIC);
        tvCategoryLabel.setText(librarySample.swatch_category.value);
        tvTitleLabel.setText(librarySample.customer.name + " " + librarySample.color_ref1 + " " + librarySample.color_code1);
        tvUnits.setText(unitsMetric ? "g" : "oz");
        // Metric shows one decimal and imperial two, so a dose of 100 appears as "100.0" or
        // "100.00"; this setText also fires the text watcher.
        etDosage.setText(String.format(Locale.US, unitsMetric ? "%.1f" : "%.2f", userDosage));
        //calculate readily available values
        String deltaText = getString(R.string.deltaE_compare) + String.format(Locale.US, " %.1f", librarySample.deltaE);
        tvDelta.setText(deltaText);

        Boolean color_correction = context.getSharedPreferences("SherlockPreferencesMain", Context.MODE_PRIVATE).
                getBoolean("color_correction", SherlockDefaults.COLOR_CORRECTION);
        // With color correction off, the whole L/a/b difference block is hidden, though its values
        // are still filled in below.
        if(!color_correction)
            colorDifferenceLayout.setVisibility(View.GONE);

        //calculate differences
        Double DeltaLval= librarySample.scanLab[0]-librarySample.lab_values[0];
        Double DeltaAval= librarySample.scanLab[1]-librarySample.lab_values[1];
        Double DeltaBval= librarySample.scanLab[2]-librarySample.lab_values[2];

        // Differences follow the same reference set chosen for the swatch.
        if (lab2) {
            DeltaLval= librarySample.scanLab[0]-librarySample.lab_reader2_values[0];
            DeltaAval= librarySample.scanLab[1]-librarySample.lab_reader2_values[1];
            DeltaBval= librarySample.scanLab[2]-librarySample.lab_reader2_values[2];
        }
        // Two decimals with a leading space, e.g. a difference of 0.5 shows as " 0.50".
        String Lval = String.format(Locale.US, " %.2f", DeltaLval);
        String Aval = String.format(Locale.US, " %.2f", DeltaAval);
        String Bval = String.format(Locale.US, " %.2f", DeltaBval);
        tvLval.setText(Lval);
        tvAval.setText(Aval);
        tvBval.setText(Bval);

        //set seekbar

        Integer progressLval= 200;
        Integer progressAval= 200;
        Integer progressBval= 200;
        /*
        set seekbar like this:
        200+(Lval*100)
        200+(Aval*100)
        200+(Bval*100)
        */

        Double val;
        // intValue truncates toward zero: a difference of 0.357 gives 35.7, then 35, so the bar
        // sits at 235; a difference of -0.25 gives 175.
        val= DeltaLval*100;
        progressLval= progressLval + val.intValue();
        val= DeltaAval*100;
        progressAval= progressAval + val.intValue();
        val= DeltaBval*100;
        progressBval= progressBval + val.intValue();

        // SeekBar clamps progress to its range, so large differences pin the bar at an end.
        LseekBar.setProgress(progressLval);
        AseekBar.setProgress(progressAval);
        BseekBar.setProgress(progressBval);

        //load stoplight symbol
        SharedPreferences sp = context.getSharedPreferences("SherlockPreferencesMain", Context.MODE_PRIVATE);
        // Both thresholds come from preferences, with defaults when unset.
        float amberThreshold = sp.getFloat("amberThreshold", SherlockDefaults.MATCH_AMBER_THRESHOLD);
        float redThreshold = sp.getFloat("redThreshold", SherlockDefaults.MATCH_RED_THRESHOLD);

        Drawable d = ContextCompat.getDrawable(context, R.drawable.stoplight);
        // Wrapped so DrawableCompat can tint it before it goes beside the delta E label.
        Drawable dw = DrawableCompat.wrap(d);

        // Below amber is green, below red is amber, else red; with thresholds 1.0 and 2.0, a delta
        // E of 1.5 is amber and exactly 2.0 is red.
        if(librarySample.deltaE < amberThreshold) {
            DrawableCompat.setTint(dw, ContextCompat.getColor(context, R.color.stoplightGreen));
        } else if(librarySample.deltaE < redThreshold) {
            DrawableCompat.setTint(dw, ContextCompat.getColor(context, R.color.stoplightAmber));
        } else {
            DrawableCompat.setTint(dw, ContextCompat.getColor(context, R.color.stoplightRed));
        }

        tvDelta.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);

        // The swatch child fragment fills its container, replacing any fragment already there.
        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.formula_swatch_container, swatchFragment);
        ft.commit();

        // Builds the pigment list for the starting dose.
        updateFormula();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(ab != null) {
            ab.setTitle(getString(R.string.sample_formula));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        //warn about the color difference; cancel leaves this view
        if(showWarning) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(getString(R.string.dE_warning_title))
                    .setMessage(getString(R.string.dE_warning_message))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showWarning = false;
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mListener.popView();
                        }
                    }).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //delete any unsaved photos (make sure saved photos are not deleted)
        for(int i = 0; i < photosToDelete.size(); i++) {
            String imagePath = photosToDelete.get(i);
            if(!imagePath.isEmpty()) {
                File f = new File(imagePath);
                if(f.exists())
                    f.delete();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.fragment_calculator_action_items, menu);
        // Kept so updateFormula and the save dialog can toggle it; before this runs it is null and
        // updateFormula skips enabling it.
        saveItem = menu.findItem(R.id.calc_action_save);
        MenuItem photo = menu.findItem(R.id.calc_action_photo);
        MenuItem share = menu.findItem(R.id.calc_action_share);

        SherlockUtils.tintMenuIcon(context, saveItem, R.color.button_enabled);
        SherlockUtils.tintMenuIcon(context, photo, R.color.button_enabled);
        SherlockUtils.tintMenuIcon(context, share, R.color.button_enabled);

        saveItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        photo.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        //handle options menu item selections
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // prepareForSave must come first so the saved row carries the current dose, units,
                // user id and photo path.
                prepareForSave();
                saveCurrentFormula();
                return true;
            }
        });
        photo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // No path yet starts a capture; a path holding a decodable image is previewed; a
                // path whose file is empty or gone, as after a cancelled capture or a clear, is
                // reset and a new capture starts.
                if(mCurrentPhotoPath.isEmpty()) { //Uri has not been set
                    dispatchTakePictureIntent();
                } else { //Uri has been set based on an attempt to take a photo
                    if(imageFileHasData(mCurrentPhotoPath)) { //photo was saved to Uri during photo capture
                        imagePreview();
                    } else { //this photo was deleted from the Uri
                        mCurrentPhotoPath = "";
                        dispatchTakePictureIntent();
                    }
                }
                return true;
            }
        });
        share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Same preparation as saving, so the shared formula reflects the current dose and
                // units.
                prepareForSave();
                SherlockUtils.shareLibraryFormula(context, librarySample);
                return true;
            }
        });
    }

    public void setLibrarySample(SherlockLibrarySample librarySample) {
        this.librarySample = librarySample;
    }

    /**
     * Rebuilds the list from the sample and its userDosage, so updateFormula must write the dose
     * into the sample first.
     */
    public void createPigmentList() {
        pigmentList = new ArrayList<>();
        String[] color_names = getResources().getStringArray(R.array.color_names_array);
        int[] colors = getResources().getIntArray(R.array.colors_array);
        // Index i lines up librarySample.colors with the name and display-color resource arrays,
        // so those arrays must be at least as long.
        for(int i = 0; i < librarySample.colors.length; i++) {
            // Only positive entries become rows; the weight is the entry times the dose, e.g. 0.25
            // with a dose of 200 gives 50.
            if(librarySample.colors[i] > 0) {
                SherlockPigment p = new SherlockPigment(color_names[i], librarySample.colors[i], librarySample.colors[i] * librarySample.userDosage, colors[i], unitsMetric);
                pigmentList.add(p);
            }
        }
    }

    /**
     * Runs on every text change and once in onViewCreated: it pushes the dose and units into the
     * sample, rebuilds the rows and swaps in a new adapter.
     */
    private void updateFormula() {
        //get the formulaic amounts
        librarySample.userDosage = userDosage;
        librarySample.unitsMetric = unitsMetric;
        //create and set the adapter
        createPigmentList();
        pigmentAdapter = new SherlockPigmentAdapter(context.getApplicationContext(), R.layout.formula_pigment_row, pigmentList);
        if (pigmentAdapter != null) {
            lvPigments.setAdapter(pigmentAdapter);
        }
        //enable the button if it isn't already
        if (saveItem != null) {
            setButtonEnabled(saveItem, true);
        }
    }

    /**
     * Reads the limits from preferences, with metric defaults when unset; with a maximum of 500
     * and a typed 800, the dose becomes 500 and a toast ends in " 500.0 g".
     */
    public void checkInputRange() {
        //validate and keep the user estimate within range
        String msgText, unitText;
        double maxEstimate = settings.getFloat("maxDose", SherlockDefaults.MAX_DOSE_METRIC);
        double minEstimate = settings.getFloat("minDose", SherlockDefaults.MIN_DOSE_METRIC);
        unitText = unitsMetric ? " %.1f g" : " %.2f oz";
        if(userDosage > maxEstimate) {
            userDosage = maxEstimate;
            msgText = getString(R.string.max_dose_warning) + String.format(Locale.US, unitText, maxEstimate);
            Toast.makeText(context, msgText, Toast.LENGTH_SHORT).show();
        } else if(userDosage < minEstimate){
            userDosage = minEstimate;
            msgText = getString(R.string.min_dose_warning) + String.format(Locale.US, unitText, minEstimate);
            Toast.makeText(context, msgText, Toast.LENGTH_SHORT).show();
        }
        // Always rewrites the field, normalising the format even for in-range doses, and the text
        // watcher then recalculates.
        etDosage.setText(String.format(Locale.US, unitsMetric ? "%.1f" : "%.2f", userDosage));
    }

    /**
     * Keeps the enabled state and the icon tint together, enabled or disabled color.
     */
    public void setButtonEnabled(MenuItem item, Boolean isEnabled) {
        item.setEnabled(isEnabled);
        if(isEnabled) {
            SherlockUtils.tintMenuIcon(context, item, R.color.button_enabled);
        } else {
            SherlockUtils.tintMenuIcon(context, item, R.color.button_disabled);
        }
    }

    /**
     * Request code passed with the camera intent.
     */
    static final int REQUEST_TAKE_PHOTO = 1;

    private File createImageFile() throws IOException {
        //Create an image filename
        String imageFileName = "JPEG_";
        // Prefix is "JPEG_", the timestamp, then "_"; createTempFile appends a unique part and
        // ".jpg".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imageFileName += timeStamp + "_";
        //get a reference to the dir where the image will be saved
        File storageDir = new File(context.getFilesDir(), "Android/data/com.zenvetra.sherlockprofessionalcolorsystem/files/Pictures/");
        //make sure that we are creating a new dir if one does not yet exist
        if(!storageDir.exists())
            storageDir.mkdirs();
        // Creates an empty file, which the camera app later fills through the FileProvider URI.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Recorded before capture, so the file is queued for deletion even if capture is cancelled
        // or never finishes.
        mCurrentPhotoPath = image.getAbsolutePath();
        //add the image path to the queue of photos to delete, in case the calculator fragment is killed without saving
        photosToDelete.add(mCurrentPhotoPath);
        return image;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //make sure there is an app to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Saving is re-enabled because a new photo may be attached to the next save.
                setButtonEnabled(saveItem, true);
                try {
                    // The authority must match the FileProvider declared for the app; a file
                    // outside its configured paths throws IllegalArgumentException, which is only
                    // logged, and the empty file stays queued for deletion.
                    Uri photoURI = FileProvider.getUriForFile(context,
                            "com.zenvetra.sherlockprofessionalcolorsystem.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "URI error on image file creation");
                }
            }
        }
    }

    private void imagePreview() {

        // Get the dimensions of the image
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // First pass reads only the header for the photo's size, without loading pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        //get screen size
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Determine how much to scale down the image
        int scaleFactor = (photoW * 2 /  (width * 1));

        // Decode the scaled-down image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap image = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        ImageView iv = new ImageView(context);
        iv.setImageBitmap(image);

        new AlertDialog.Builder(context)
                .setTitle(" ")
                .setPositiveButton(R.string.keep_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.clear_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //delete the file and clear the photo path
                        File f = new File(mCurrentPhotoPath);
                        if(f.exists())
                            f.delete();
                        mCurrentPhotoPath = "";
                    }
                })
                .setView(iv)
                .show();
    }

    /**
     * Formats epoch milliseconds with the given pattern using US locale rules.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        Date date = new Date(milliSeconds);
        return formatter.format(date);
    }

    private boolean imageFileHasData(String filePath) {
        // Empty path means no photo was ever set up.
        if(filePath.isEmpty()) {
            return false;
        }
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bmOptions);
        // Only a readable image header yields a positive width, so an empty file left by a
        // cancelled capture returns false.
        return bmOptions.outWidth > 0;
    }

    private void saveCurrentFormula() {
        //build the values of the saved formula
        ContentValues cv = new ContentValues();
        // Column names of the saved scan row; each value is copied from the sample as
        // prepareForSave left it.
        cv.put("data_readed", librarySample.data_readed);
        cv.put("color_ref1", librarySample.color_ref1);
        cv.put("color_ref2", librarySample.color_ref2);
        cv.put("color_code1", librarySample.color_code1);
        cv.put("color_code2", librarySample.color_code2);
        cv.put("lab_value1", librarySample.lab_values[0]);
        cv.put("lab_value2", librarySample.lab_values[1]);
        cv.put("lab_value3", librarySample.lab_values[2]);
        cv.put("lab_reader2_value1", librarySample.lab_reader2_values[0]);
        cv.put("lab_reader2_value2", librarySample.lab_reader2_values[1]);
        cv.put("lab_reader2_value3", librarySample.lab_reader2_values[2]);
        cv.put("addictive_quantity", librarySample.addictive_quantity);
        cv.put("thinner_quantity", librarySample.thinner_quantity);
        // Fixed columns color0 to color13, so the sample's colors array needs at least 14 entries.
        cv.put("color0", librarySample.colors[0]);
        cv.put("color1", librarySample.colors[1]);
        cv.put("color2", librarySample.colors[2]);
        cv.put("color3", librarySample.colors[3]);
        cv.put("color4", librarySample.colors[4]);
        cv.put("color5", librarySample.colors[5]);
        cv.put("color6", librarySample.colors[6]);
        cv.put("color7", librarySample.colors[7]);
        cv.put("color8", librarySample.colors[8]);
        cv.put("color9", librarySample.colors[9]);
        cv.put("color10", librarySample.colors[10]);
        cv.put("color11", librarySample.colors[11]);
        cv.put("color12", librarySample.colors[12]);
        cv.put("color13", librarySample.colors[13]);
        cv.put("sample_total_weight", librarySample.sample_total_weight);
        cv.put("customer_id", librarySample.customer.id);
        cv.put("customer_name", librarySample.customer.name);
        cv.put("manufacturer_id", librarySample.manufacturer.id);
        cv.put("manufacturer_name", librarySample.manufacturer.name);
        cv.put("swatch_category_id", librarySample.swatch_category.id);
        cv.put("swatch_category_value", librarySample.swatch_category.value);
        // Save time stored as epoch milliseconds.
        cv.put("save_date", System.currentTimeMillis());
        cv.put("scan_l", librarySample.scanLab[0]);
        cv.put("scan_a", librarySample.scanLab[1]);
        cv.put("scan_b", librarySample.scanLab[2]);
        cv.put("scan_delta", librarySample.deltaE);
        cv.put("user_dose", librarySample.userDosage);
        // Boolean stored as 1 for metric and 0 for imperial.
        cv.put("units_metric", librarySample.unitsMetric ? 1 : 0);
        cv.put("user_id", librarySample.userId);
        cv.put("image_filename", librarySample.imagePath);
        //build default save name
        String formatType = unitsMetric ? "%.2f g; " : "%.2f oz; ";
        String saveName = librarySample.customer.name + " " + librarySample.color_ref1 + " " + librarySample.color_code1 + "; ";
        saveName += String.format(Locale.US, formatType, librarySample.userDosage);
        saveName += String.format(Locale.US, "dE %.2f; ", librarySample.deltaE);
        saveName += librarySample.userId + "; ";
        saveName += imageFileHasData(mCurrentPhotoPath) ? "Photo; " : "";
        // Suggested name is the current date as yyyy-MM-dd, a colon, then the customer name,
        // reference and color code.
        saveName = getDate(System.currentTimeMillis(), "yyyy-MM-dd")+": "+ librarySample.customer.name + " " + librarySample.color_ref1 + " " + librarySample.color_code1;
        //alert the user before saving and allow them to override
        final String finalSaveName = saveName;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.formula_name));

        // Prefilled with the suggested name, which the user may edit.
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(saveName);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Blank input falls back to the suggested name, so the row always gets a
                // save_name.
                if(input.getText().toString().equals("")) {
                    cv.put("save_name", finalSaveName);
                } else {
                    cv.put("save_name", input.getText().toString());
                }
                //do the actual saving
                context.getContentResolver().insert(DatabaseConstants.URI_SCAN_LIST, cv);
                //this image was saved, remove it from the array so that it won't be deleted
                if(imageFileHasData(mCurrentPhotoPath)) {
                    photosToDelete.remove(mCurrentPhotoPath);
                }
                Toast.makeText(context, getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
                //disable the save button after a successful save
                setButtonEnabled(saveItem, false);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Copies the live calculator state into the sample for both save and share.
     */
    private void prepareForSave() {
        //save new calculator values
        librarySample.unitsMetric = unitsMetric;
        librarySample.userDosage = userDosage;
        // User id comes from a separate preference file and is empty when no username is stored.
        librarySample.userId = context.getSharedPreferences("SherlockUserID", Context.MODE_PRIVATE).getString("username", "");
        //set the value for photo path
        if(imageFileHasData(mCurrentPhotoPath)) {
            librarySample.imagePath = mCurrentPhotoPath;
        } else {
            librarySample.imagePath = "";
        }
    }
}
