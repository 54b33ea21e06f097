/*
 * Compares two colours side by side. Tapping either swatch opens a menu to scan a new colour or
 * recall a saved one. That request goes to the host activity through CompareFragmentListener with
 * swatch index 0 for the left side or 1 for the right. The host then calls setLabValue to show
 * that side's L*, a* and b* values and its swatch colour. Once both sides have values, setLabValue
 * shows the CIEDE2000 difference. setProgressVisibility shows a spinner, hiding the delta, while
 * the host is busy. The root view and child swatch fragments are created only once, on the first
 * onCreateView.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.sherlockprofessionalcolorsystem.R;

import java.util.Locale;

public class CompareFragment extends Fragment {

    private static final String screenName="Compare Screen";

    Context context;
    View view;

    RelativeLayout labLayout1, labLayout2, swatchLayout1, swatchLayout2;
    ProgressBar progressBar;

    TextView tvL1, tvA1, tvB1, tvL2, tvA2, tvB2, tvDelta;

    /**
     * These hold the last Lab arrays given for the left (0) and right (1) swatches. The delta is
     * only computed when both are non-null.
     */
    public double[] labValue0, labValue1;

    SherlockSwatchFragment swatch1, swatch2;

    /**
     * Holds the CIEDE2000 difference from the most recent time both sides were set.
     */
    double deltaE = 0;

    //Listener
    CompareFragmentListener mListener;

    /**
     * Every method receives a swatch index: 0 for the left side, 1 for the right.
     * compareFragmentCreated hands over this fragment's tag.
     */
    public interface CompareFragmentListener {
        void compareFragmentCreated(String tag);
        void scanNewColor(int swatch);
        void showSavedScanBrowser(int swatch);
    }

    /**
     * Stores numArgs in the arguments bundle under "argsInstance".
     */
    public static CompareFragment newInstance(int numArgs) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", numArgs);

        CompareFragment fragment = new CompareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement CompareFragmentListener. Otherwise attachment fails with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (CompareFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CompareFragmentListener");
        }
    }

    /**
     * onAttach runs before onCreate, so mListener is already set when the tag is reported here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        //Return Fragment tag upon creation
        mListener.compareFragmentCreated(getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field. Later calls return the same view, so init and its
        // swatch fragments run only once per fragment instance.
        if (view == null){
            view = inflater.inflate(R.layout.fragment_compare, container, false);
            init();
        }

        return view;
    }

    /**
     * Creates the two swatch fragments and caches view references. It also hides the value panels,
     * delta text and progress bar until data arrives.
     */
    private void init() {
        //Create color swatch fragments
        swatch1 = SherlockSwatchFragment.newInstance(0);
        swatch2 = SherlockSwatchFragment.newInstance(0);

        swatchLayout1 = view.findViewById(R.id.swatch1_container);
        swatchLayout2 = view.findViewById(R.id.swatch2_container);

        //Cache view references
        labLayout1 = view.findViewById(R.id.values_1);
        labLayout1.setVisibility(View.INVISIBLE);
        tvL1 = labLayout1.findViewById(R.id.l_value);
        tvA1 = labLayout1.findViewById(R.id.a_value);
        tvB1 = labLayout1.findViewById(R.id.b_value);

        // Both value panels use the same child ids, so each lookup is scoped to its own panel.
        // Headings are built by appending " 1" or " 2" to the colour string resource.
        String heading1 = getString(R.string.color) + " 1";
        TextView tvHeading1 =  labLayout1.findViewById(R.id.color_heading);
        tvHeading1.setText(heading1);

        labLayout2 = view.findViewById(R.id.values_2);
        labLayout2.setVisibility(View.INVISIBLE);
        tvL2 = labLayout2.findViewById(R.id.l_value);
        tvA2 = labLayout2.findViewById(R.id.a_value);
        tvB2 = labLayout2.findViewById(R.id.b_value);

        String heading2 = getString(R.string.color) + " 2";
        TextView tvHeading2 =  labLayout2.findViewById(R.id.color_heading);
        tvHeading2.setText(heading2);

        tvDelta = view.findViewById(R.id.delta_value);
        tvDelta.setVisibility(View.INVISIBLE);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The child fragment manager places the two swatch fragments into their containers. Replace
     * swaps out any fragment already in a container rather than stacking a second one.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Replace layout frames with color swatch fragments
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.swatch1_container, swatch1);
        ft.replace(R.id.swatch2_container, swatch2);
        ft.commit();

        // Each swatch's menu passes only its own index to the listener, 0 here and 1 in the
        // handler below.
        swatchLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show pop-up menu
                PopupMenu popupMenu = new PopupMenu(context, swatchLayout1);
                popupMenu.getMenuInflater().inflate(R.menu.compare_source_options,
                        popupMenu.getMenu());

                //Handle menu item selection
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @SuppressLint("NonConstantResourceId")
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu items other than the two known ids do nothing, but the click is
                        // still reported as handled by returning true.
                        switch (item.getItemId()) {
                            case R.id.scan_new:
                                mListener.scanNewColor(0);
                                break;
                            case R.id.recall_saved:
                                mListener.showSavedScanBrowser(0);
                                break;
                        }
                        return true;
                    }
                });

                //Show menu
                popupMenu.show();
            }
        });

        swatchLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show pop-up menu
                PopupMenu popupMenu = new PopupMenu(context, swatchLayout2);
                popupMenu.getMenuInflater().inflate(R.menu.compare_source_options,
                        popupMenu.getMenu());

                //Handle menu item selection
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @SuppressLint("NonConstantResourceId")
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.scan_new:
                                mListener.scanNewColor(1);
                                break;
                            case R.id.recall_saved:
                                mListener.showSavedScanBrowser(1);
                                break;
                        }
                        return true;
                    }
                });

                //Show menu
                popupMenu.show();
            }
        });
    }

    /**
     * Sets the title every time the fragment resumes, so it is restored after returning from
     * another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Set Action Bar Title and remove up button
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        // getSupportActionBar returns null when the activity has no action bar, in which case the
        // title is left alone.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.compare_title));
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }


    /**
     * Converts Lab to XYZ for the swatch and fills the chosen side's panel. A swatch index other
     * than 0 or 1 updates neither side, but still hides the progress bar and runs the delta check.
     */
    public void setLabValue(double[] labValues, int swatch) {
        double[] xyz = ColorUtils.labToXyz(labValues, Illuminant.D50_2);

        switch (swatch) {
            case 0 : //Left swatch
                labValue0 = labValues;
                // Values are shown to one decimal, so a Lab reading of {52.34, -3.06, 18.9}
                // displays as 52.3, -3.1 and 18.9.
                tvL1.setText(String.format(Locale.US,"%.1f", labValues[0]));
                tvA1.setText(String.format(Locale.US,"%.1f", labValues[1]));
                tvB1.setText(String.format(Locale.US,"%.1f", labValues[2]));
                labLayout1.setVisibility(View.VISIBLE);
                swatch1.setXyzColor(xyz);
                swatch1.showSwatch();
                break;
            case 1 : //Right swatch
                labValue1 = labValues;
                tvL2.setText(String.format(Locale.US,"%.1f", labValues[0]));
                tvA2.setText(String.format(Locale.US,"%.1f", labValues[1]));
                tvB2.setText(String.format(Locale.US,"%.1f", labValues[2]));
                labLayout2.setVisibility(View.VISIBLE);
                swatch2.setXyzColor(xyz);
                swatch2.showSwatch();
                break;
        }

        //Make sure progress view isn't showing
        progressBar.setVisibility(View.INVISIBLE);

        //Calculate delta and display if appropriate
        if (labValue0 != null && labValue1 != null) {
            deltaE = ColorUtils.deltaE00(labValue0, labValue1);

            //Display dE
            String dE00 = "<b>" + getString(R.string.deltaE_compare) + "</b> " + String.format(Locale.US, "%.1f", deltaE);
            // The two-argument Html.fromHtml exists from API 24. Older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvDelta.setText(Html.fromHtml(dE00, Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvDelta.setText(Html.fromHtml(dE00));
            }
            tvDelta.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing progress hides the delta, but hiding progress does not show it again. The delta
     * reappears on the next setLabValue call that finds both sides set.
     */
    public void setProgressVisibility(Boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            tvDelta.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
