package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.sherlockprofessionalcolorsystem.R;

/**
 * Shows the measured color as a swatch cut to the spyglass mask shape, or scanning bars while
 * there is no color.
 */
public class SherlockSwatchFragment extends Fragment {
    Context context;
    View view;
    ImageView mSwatchImage;
    ProgressBar mProgressBar;

    int swatchRgbColor;
    double[] xyzColor;

    public SherlockSwatchFragment() {
        // Required empty public constructor
    }

    /**
     * Create instances through this method, because onCreate reads initColor from the arguments
     * bundle.
     */
    public static SherlockSwatchFragment newInstance(int initColor) {
        SherlockSwatchFragment sherlockSwatchFragment = new SherlockSwatchFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("initColor", initColor);
        sherlockSwatchFragment.setArguments(bundle);

        return sherlockSwatchFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        swatchRgbColor = getArguments().getInt("initColor");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused when the fragment's view is recreated, so init()
        // runs only once per instance.
        if (null == view) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_sherlock_swatch, container, false);
            init();
        }

        return view;
    }

    void init() {
        // Swatch View / Image
        mSwatchImage = view.findViewById(R.id.swatchImage);

        // Initialize a progress bar
        mProgressBar = view.findViewById(R.id.swatchProgress);
        mProgressBar.setVisibility(View.INVISIBLE); // Hide

        xyzColor = new double[3];
    }

    @Override
    public void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zero means no color yet. setXyzColor goes through Color.rgb, which always sets full
        // alpha, so it never produces 0. Only an initColor of 0 shows the bars.
        if (0 == swatchRgbColor) {
            showBars(false);
        } else {
            showSwatch();
        }
    }

    // Method to mask the source image to the shape of the mask image
    public Bitmap maskImage(Bitmap source, Bitmap mask){

        // Scale the source to the mask dimensions
        Bitmap scaledSource = Bitmap.createScaledBitmap(source, mask.getWidth(), mask.getHeight(), true);

        // Create a new bitmap with the same dimensions as the mask
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

        // Create a new canvas for the new bitmap
        Canvas canvas = new Canvas(result);

        // Create a brush and set the transfer mode to "Destination In", which "masks" the picture to the shape of the mask
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps source pixels only where the mask has alpha, scaled by that alpha. The
        // source was scaled to the mask size so the two line up pixel for pixel.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Draw each bitmap onto the canvas
        canvas.drawBitmap(scaledSource, 0, 0, null);
        // Order matters: the source must already be on the canvas when the mask is drawn with
        // DST_IN.
        canvas.drawBitmap(mask, 0, 0, paint);

        // Reset PorterDuff mode
        paint.setXfermode(null);

        // The result always has the mask's dimensions and ARGB_8888 config, whatever the source
        // size.
        return result;

    }

    public void showBars(boolean showProgress) {
        // Shows the scanning bars, optionally with a progress bar
        if (showProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // Resources
        Resources resources = context.getResources();

        // Display
        Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.scanning_bars);

        Bitmap mask = BitmapFactory.decodeResource(resources, R.drawable.spyglass_mask);
        bmp = maskImage(bmp, mask);
        mSwatchImage.setImageBitmap(bmp);
    }

    public void showSwatch() {
        // Resources
        Resources resources = context.getResources();

        // Display
        // Get the image dimensions first
        Bitmap mask = BitmapFactory.decodeResource(resources, R.drawable.spyglass_mask);
        // Create a new bitmap with the mask dimensions and fill with paint color
        Bitmap background = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        // Fills every pixel, so the mask alone defines the swatch shape.
        background.eraseColor(swatchRgbColor);
        Bitmap maskedImage = maskImage(background, mask);

        mSwatchImage.setImageBitmap(maskedImage);

        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Keeps the given array reference and converts it to sRGB against Illuminant.D50_2. Nothing is
     * redrawn here; the swatch changes on the next showSwatch or onResume.
     */
    public void setXyzColor(double [] xyz) {
        xyzColor = xyz;
        double [] wptD50 = Illuminant.D50_2;
        short [] rgb = ColorUtils.xyzTosRGB(xyzColor, wptD50);
        swatchRgbColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

}
