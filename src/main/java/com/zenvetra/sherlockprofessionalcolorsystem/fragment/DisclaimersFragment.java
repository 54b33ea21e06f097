package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;

/**
 * Static disclaimers page, opened from the About rows of the settings list.
 */
public class DisclaimersFragment extends TextPageFragment {
    public DisclaimersFragment() {
        super(R.string.disclaimers_text, R.string.disclaimers);
    }
}
