/*
 * Shows a dialog that lists Bluetooth devices from a discovery run, which starts each time the
 * dialog is built. Results arrive in onDiscoveryComplete, which installs a new adapter and hides
 * the spinner once at least one device is found. Errors arrive in onError and are reported by
 * alert or toast. A ten-second timer shows the "no device found" text if nothing is connected by
 * then. Tapping a row passes the device to the host activity and closes the dialog, so the dialog
 * needs both a listener activity and a ScanFragment parent.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.adapter.MuseDevicesAdapter;
import com.welnemex.bluetooth.OnDiscoveryListener;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.error.ZeroColorimetersDiscoveredException;

import java.util.ArrayList;
import java.util.List;

public class MuseDevicesDialogList extends DialogFragment implements AdapterView.OnItemClickListener, OnDiscoveryListener, OnErrorListener {
    protected static final String TAG = MuseDevicesDialogList.class.getSimpleName();
    /**
     * Starts empty so the first adapter has a list to show; each discovery result replaces it
     * rather than adding to it.
     */
    private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    Context context;
    TextView noDeviceFound;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    OnDeviceSelectedListener mCallback;
    /**
     * Started in onCreateDialog and cancelled only when discovery returns at least one device.
     */
    CountDownTimer timer;
    private MuseDevicesAdapter mAdapter;
    /**
     * onCreateDialog reads the SDK through this, so the dialog must be shown from a ScanFragment's
     * child fragment manager.
     */
    private ScanFragment scanFragment = null;

    ListView listView;
    ProgressBar searching;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        context = getActivity();
        // The cast throws if the parent is another fragment type, and the result is null if the
        // dialog was shown from an activity's manager.
        scanFragment = (ScanFragment) getParentFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity receives the selected device
            mCallback = (OnDeviceSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnDeviceSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // No parent is passed because the AlertDialog adds the view to its own layout.
        View v = inflater.inflate(R.layout.device_list, null);
        listView = v.findViewById(R.id.paired_devices);
        searching = v.findViewById(R.id.searching);
        noDeviceFound = v.findViewById(R.id.no_device_found);
        // At this point the list is still empty, because discovery results come back later.
        mAdapter = new MuseDevicesAdapter(mDevices);
        listView.setAdapter(mAdapter);
        // Clicks go to the onClick field, not to this class's own onItemClick.
        listView.setOnItemClickListener(onClick);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.device_list_title_searching)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setView(v);

        // The method references send results and errors back to this fragment, and a fresh
        // discovery starts whenever the dialog is recreated.
        scanFragment.variableSDK.getConnectionManager().discoverBluetoothDevices(this::onDiscoveryComplete, this::onError);

        // The interval equals the whole duration, so only onFinish matters; it runs once, 10 000
        // ms after start.
        timer =
                new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // No tick needed
                    }

                    @Override
                    public void onFinish() {
                        // If a device has connected by the deadline, the "no device" text stays
                        // hidden.
                        if (scanFragment.variableSDK.getConnectionManager().getConnectedPeripheral() == null) {
                            if (searching.getVisibility() == View.VISIBLE) {searching.setVisibility(View.INVISIBLE);}
                            noDeviceFound.setVisibility(View.VISIBLE);
                        }
                    }
                }.start();
        return builder.create();
    }

    // Item clicks are handled by the onClick listener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Reads mAdapter when the click happens, so it uses whichever adapter onDiscoveryComplete
     * installed last.
     */
    AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCallback.onDeviceSelected(mAdapter.getItem(position));
            // The callback runs first, so the host has the device before the dialog closes.
            MuseDevicesDialogList.this.dismiss();
        }
    };


    @Override
    public void onDiscoveryComplete(List<BluetoothDevice> devices) {
        // For an empty result the spinner and timer keep running; for example, zero devices leaves
        // the spinner up until the ten-second timer shows the "no device" text.
        if (devices.size() > 0) {
            searching.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            timer.cancel();
        }
        // The list and adapter are swapped together so that click positions index into the newest
        // result.
        mDevices = devices;
        mAdapter = new MuseDevicesAdapter(mDevices);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onError(VariableException exception) {
        // Discovery can end in an error after the list was cancelled or a device chosen; the
        // dismissed dialog then has no context to show it in.
        if (!isAdded()) {
            return;
        }
        // This local variable hides the context field and is the activity the alerts are built on.
        FragmentActivity context = getActivity();
        if (exception instanceof NetworkException) {
            new AlertDialog.Builder(context)
                    .setTitle(getResources().getText(R.string.connection_error))
                    .setMessage(getResources().getText(R.string.network_error))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (exception instanceof BluetoothDiscoveryException) {
            // The numeric scan error code is appended to the message, so code 2 shows the text
            // followed by "2".
            int error = ((BluetoothDiscoveryException) exception).getScanError();

            Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_error) + error, Toast.LENGTH_LONG).show();

        } else if (exception instanceof ZeroColorimetersDiscoveredException) {
        } else if (exception instanceof DeviceBatchException) {
            // The device serial is appended to the shared device error text so the user can tell
            // which unit failed.
            new AlertDialog.Builder(context)
                    .setTitle(getResources().getText(R.string.connection_error))
                    .setMessage(getResources().getText(R.string.device_error) + ((DeviceBatchException) exception).getSerial())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

        } else if (exception instanceof CalibrationException) {

            new AlertDialog.Builder(context)
                    .setTitle(getResources().getText(R.string.connection_error))
                    .setMessage(getResources().getText(R.string.device_error) + ((CalibrationException) exception).getSerial())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

        }
    }


}
