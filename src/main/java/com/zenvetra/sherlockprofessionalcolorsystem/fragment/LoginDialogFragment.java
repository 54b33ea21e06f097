/*
 * Shows a login dialog and forwards OK and Cancel to the hosting activity, which must implement
 * LoginDialogListener. onAttach binds that listener before onCreateDialog builds the dialog, so
 * both button handlers call it without a check. The fragment itself never reads the fields: the
 * listener gets the fragment and pulls the entered values out of it.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.zenvetra.sherlockprofessionalcolorsystem.R;

/**
 * Asks for the account user name and password. The host activity reads R.id.username and
 * R.id.password back from getDialog() in its positive-click callback, while the dialog still shows.
 */
public class LoginDialogFragment extends DialogFragment {

    /**
     * Callbacks the host activity implements; each one receives this fragment rather than the
     * entered values.
     */
    public interface LoginDialogListener {
        void onLoginDialogPositiveClick(DialogFragment dialog);

        void onLoginDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Null until onAttach runs, and button clicks rely on it being set by then.
     */
    LoginDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without the interface fail on attach, with a message
            // naming the activity, rather than on the first button press.
            mListener = (LoginDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent, because the AlertDialog holds it
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.login))
                .setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // AlertDialog dismisses itself after this onClick returns, so the listener
                    // must read the fields inside its callback.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mListener.onLoginDialogPositiveClick(LoginDialogFragment.this);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mListener.onLoginDialogNegativeClick(LoginDialogFragment.this);
                    }
                });

        // DialogFragment shows and dismisses this dialog, and also dismisses it on Cancel after
        // the negative callback runs.
        return builder.create();
    }
}
