/*
 * Shows the welcome screen, a menu of five buttons that each start one action. The scan procedure,
 * repair procedure and library browser are passed to the host activity through
 * WelcomeFragmentListener, library update opens a login dialog, and ordering opens a web page. The
 * host is cast to the listener on attach and told the fragment tag on create. The inflated view is
 * cached in a field, so the buttons are looked up, wired and given tinted icons only once per
 * instance.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;

public class WelcomeFragment extends Fragment {

    private static final String TAG = WelcomeFragment.class.getSimpleName();
    private static final String screenName = "Welcome Page";
    /**
     * The activity context taken in onCreate, which init uses to load and tint icons.
     */
    Context context;

    /**
     * The cached inflated layout; onCreateView returns it instead of inflating again when the view
     * is re-created.
     */
    View view;

    AppCompatButton bScanProcedure;
    AppCompatButton bRepairProcedure;
    AppCompatButton bUpdateLibrary;
    AppCompatButton bBrowseLibrary;
    AppCompatButton bOrderColors;

    /**
     * Set in onAttach, which the framework runs before onCreate, so the tag report there can rely
     * on it.
     */
    WelcomeFragmentListener mListener;

    public WelcomeFragment() {
        // Required empty public constructor
    }

    /**
     * The instance number travels in the arguments bundle under "argsInstance", which survives
     * re-creation by the framework.
     */
    public static WelcomeFragment newInstance(int instance) {

        WelcomeFragment welcomeFragment = new WelcomeFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("argsInstance", instance);
        welcomeFragment.setArguments(bundle);

        return welcomeFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host does not implement the listener.
            mListener = (WelcomeFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WelcomeFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is reported to the host each time this fragment is created.
        context = getActivity();

        // Add current fragment tag to new clear session task
        mListener.createdWelcomeFragment(getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates and wires the layout only on the first call; later calls return the same view.
        if (null == view) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_welcome, container,
                    false);

            init();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes an AppCompatActivity host; the title is restored on every resume.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(getString(R.string.welcome));
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Requires view to be set first, since every lookup below searches it.
     */
    void init() {
        // These fields require the ids in fragment_welcome to be AppCompatButtons.
        bScanProcedure = view.findViewById(R.id.scanProcedureButton);
        bRepairProcedure = view.findViewById(R.id.repairProdecureButton);
        bUpdateLibrary = view.findViewById(R.id.updateButton);
        bBrowseLibrary = view.findViewById(R.id.browseButton);
        bOrderColors = view.findViewById(R.id.orderButton);

        // The listener fields are initialised when the fragment is constructed, so they are
        // non-null by the time init runs.
        bScanProcedure.setOnClickListener(mScanProcedureOnClickListener);
        bRepairProcedure.setOnClickListener(mRepairProcedureOnClickListener);
        bUpdateLibrary.setOnClickListener(mUpdateOnClickListener);
        bBrowseLibrary.setOnClickListener(mBrowseOnClickListener);
        bOrderColors.setOnClickListener(mOrderOnClickListener);

        // Color icons
        Drawable helpIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_help_black_36dp));
        // Each icon is wrapped before tinting so the tint applies to the wrapper, and all four use
        // colorPrimary.
        DrawableCompat.setTint(helpIcon, ContextCompat.getColor(context, R.color.colorPrimary));
        Drawable cloudIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_cloud_download_black_36dp));
        DrawableCompat.setTint(cloudIcon, ContextCompat.getColor(context, R.color.colorPrimary));
        Drawable listIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_list_black_36dp));
        DrawableCompat.setTint(listIcon, ContextCompat.getColor(context, R.color.colorPrimary));
        Drawable orderIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context,R.drawable.ic_shopping_cart_black_36dp));
        DrawableCompat.setTint(orderIcon, ContextCompat.getColor(context, R.color.colorPrimary));

        // Apply drawables
        bScanProcedure.setCompoundDrawablesWithIntrinsicBounds(null, helpIcon, null, null);
        // Both procedure buttons share the same help icon instance.
        bRepairProcedure.setCompoundDrawablesWithIntrinsicBounds(null, helpIcon, null, null);
        bUpdateLibrary.setCompoundDrawablesWithIntrinsicBounds(null, cloudIcon, null, null);
        bBrowseLibrary.setCompoundDrawablesWithIntrinsicBounds(null, listIcon, null, null);
        bOrderColors.setCompoundDrawablesWithIntrinsicBounds(null, orderIcon, null, null);

    }

    private View.OnClickListener mScanProcedureOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Show the scan procedure
            mListener.showScanProcedure();
        }
    };

    private View.OnClickListener mRepairProcedureOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Show the repair procedure
            mListener.showRepairProcedure();
        }
    };

    private View.OnClickListener mUpdateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Show the login dialog to update the library
            DialogFragment loginDialog = new LoginDialogFragment();
            // Shown under the tag "login" on this fragment's manager.
            loginDialog.show(getFragmentManager(), "login");
        }
    };

    private View.OnClickListener mBrowseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Show the library browser
            mListener.showLibraryBrowser();
        }
    };

    /**
     * Unlike the other buttons, ordering needs no host call and goes straight to launchWebBrowser.
     */
    private View.OnClickListener mOrderOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Open the color ordering web page
            launchWebBrowser("http://www.colorshop.example/");
        }
    };

    /**
     * The host receives the tag report on create and the three navigation requests from the
     * buttons.
     */
    public interface WelcomeFragmentListener {
        void createdWelcomeFragment(String tag);

        void showScanProcedure();

        void showLibraryBrowser();

        void showRepairProcedure();
    }

    public void launchWebBrowser(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
}
