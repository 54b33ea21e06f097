package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;

/**
 * Static help screen with the steps of a repair, opened from the Welcome tab.
 */
public class RepairProcedureFragment extends TextPageFragment {
    public RepairProcedureFragment() {
        super(R.string.repair_procedure_text, R.string.repair_procedure);
    }
}
