package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;

/**
 * Static regulatory information page, opened from the About rows of the settings list.
 */
public class RegulatoryFragment extends TextPageFragment {
    public RegulatoryFragment() {
        super(R.string.regulatory_text, R.string.regulatory_info);
    }
}
