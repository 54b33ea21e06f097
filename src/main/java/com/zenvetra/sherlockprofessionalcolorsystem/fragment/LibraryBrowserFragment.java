/*
 * Lists library samples, sorted by id, in a ListView and forwards a tapped sample to the host
 * activity through showLibraryDetail. The host must implement LibraryBrowserFragmentListener and
 * supply the list through setScanMatchesList before the view is created; onCreate also reports
 * this fragment's tag to the host. MainActivity.getUseLAB2 decides whether the adapter uses the
 * second Lab reading.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.MainActivity;
import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.adapter.LibraryBrowserAdapter;
import com.zenvetra.sherlockprofessionalcolorsystem.remote.SherlockLibrarySample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryBrowserFragment extends Fragment {

    private static final String TAG = LibraryBrowserFragment.class.getSimpleName();
    private static final String screenName = "Library Browser";
    /**------------------fragment----------------------*/
    LibraryBrowserFragmentListener mListener;
    /**-----------------------resource-----------------------*/
    private List<SherlockLibrarySample> samplesList = new ArrayList<SherlockLibrarySample>();
    /**------------------Layout----------------------*/
    View view;
    Context context;
    private ListView mListView;
    private LibraryBrowserAdapter adapter;

    public interface LibraryBrowserFragmentListener {
        void openedLibraryBrowserFragment(String tag);
        void showLibraryDetail(SherlockLibrarySample sample);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (LibraryBrowserFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LibraryBrowserFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Relies on onAttach having set mListener, which always runs before onCreate.
        mListener.openedLibraryBrowserFragment(getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is cached, so a recreated view reuses the same hierarchy and skips init.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_library_browser, container, false);
            init();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (bar != null) {
            bar.setTitle(getString(R.string.library_browser));
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**-----------------------init component-----------------------*/

    private void init() {
        mListView = view.findViewById(R.id.library_browser_list);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sort scan match list for adapter
        Collections.sort(samplesList, new SherlockLibrarySample.sortById());
        boolean isUseLab2 = false;
        try {
            // A host that is not a MainActivity throws here; the trace is printed and the first
            // Lab reading is used.
            isUseLab2 = ((MainActivity) getActivity()).getUseLAB2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter = new LibraryBrowserAdapter(context.getApplicationContext(), R.layout.library_match_row, samplesList, isUseLab2);
        if (adapter != null) {
            mListView.setAdapter(adapter);
        }
        // Navigate to detail fragment
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes samplesList, the same list the adapter was given.
                mListener.showLibraryDetail(samplesList.get(position));
            }
        });
    }

    /**-----------------------set library browser list-----------------------*/
    public void setScanMatchesList(ArrayList<SherlockLibrarySample> matchList) {
        // Stores the caller's list as it is; call it before onViewCreated, which sorts it and
        // hands it to the adapter.
        samplesList = matchList;
    }

}
