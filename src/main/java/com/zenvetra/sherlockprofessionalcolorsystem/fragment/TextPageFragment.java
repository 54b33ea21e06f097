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
 * A static page of text with its title and the Up arrow; the pages opened from the Welcome tab and
 * the About rows of the settings list.
 */
public abstract class TextPageFragment extends Fragment {
    private final int textId;
    private final int titleId;

    protected TextPageFragment(int textId, int titleId) {
        this.textId = textId;
        this.titleId = titleId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.text_page, container, false);

        TextView text = v.findViewById(R.id.page_text);
        text.setText(getString(textId));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume so the title and Up arrow come back when returning from the back stack.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(titleId));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
