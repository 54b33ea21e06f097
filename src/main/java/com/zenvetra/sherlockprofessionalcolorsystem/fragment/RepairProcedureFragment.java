package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;

/**
 * Static help screen with the steps of a repair, opened from the Welcome tab.
 */
public class RepairProcedureFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.text_page, container, false);

        TextView text = (TextView) v.findViewById(R.id.page_text);
        text.setText(getString(R.string.repair_procedure_text));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume so the title and Up arrow come back when returning from the back stack.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.repair_procedure));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
