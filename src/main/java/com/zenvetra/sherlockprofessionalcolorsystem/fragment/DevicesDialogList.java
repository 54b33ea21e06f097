/*
 * Runs a Bluetooth LE scan through NixDeviceScanner in a dialog that cannot be cancelled, and
 * lists each device found once with its latest signal strength, re-sorted after every result.
 * onAttach binds the host activity as the listener. onCreateDialog builds the list, adapter and
 * scanner, then starts the scan. The scan callback updates mDevices, the list the adapter shows. A
 * 20 second timer shows a no-device label if nothing arrives, and the first result cancels it;
 * tapping a row stops the scan, passes the device to the host and dismisses the dialog.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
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

import com.zenvetra.nixsensor_lib.NixDeviceScanner;
import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.adapter.DevicesAdapter;
import com.zenvetra.sherlockprofessionalcolorsystem.util.MutablePair;
import com.zenvetra.sherlockprofessionalcolorsystem.util.SignalComparator;

import java.util.ArrayList;
import java.util.Collections;

public class DevicesDialogList extends DialogFragment implements AdapterView.OnItemClickListener {
    protected final static String TAG = DevicesDialogList.class.getSimpleName();
    Context context;
    ListView listView;
    ProgressBar searching;
    TextView noDeviceFound;
    /**
     * Created only in scanLeDevice once the scan is running; the first scan result cancels it, so
     * onLeScan relies on it existing before any callback.
     */
    CountDownTimer timer;
    int deviceCounter = 0;
    /**
     * Set in onAttach, which runs before any dialog callback, so the row click calls it without a
     * null check.
     */
    OnDeviceSelectedListener mCallback;

    /**
     * Container Activity must implement this interface
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }
    /**
     * Created in onCreateDialog; the Cancel button, the row click and scanLeDevice all use it, so
     * none of them can run before that method.
     */
    private NixDeviceScanner mScanner;
    /*The scanned devices*/
    private ArrayList<MutablePair<BluetoothDevice, Integer>> mDevices = new ArrayList<MutablePair<BluetoothDevice, Integer>>();
    /*The adapter that handles the device list view*/
    private DevicesAdapter mAdapter;
    /**-------------------------initialize----------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL,
                theme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
        setStyle(style, theme);
        // Kept for the scanner and the error Toast in scanLeDevice; onCreate runs before
        // onCreateDialog, so it is set by then.
        context = getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        // Casting here makes a host without the interface fail at attach time with a clear
        // message, rather than on the first tapped row.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnDeviceSelectedListener so we can send events to the host
            mCallback = (OnDeviceSelectedListener) activity;
        }
        catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnDeviceSelectedListener");
        }
    }

    /**
     * Order matters: mAdapter must exist before scanLeDevice, which clears mDevices and notifies
     * it, and mScanner must exist before the isScanning check. setCancelable(false) leaves the
     * Cancel button and a row tap as the ways to close the dialog.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = null;
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.device_list, null);
        listView = layout.findViewById(R.id.paired_devices);
        searching = layout.findViewById(R.id.searching);
        noDeviceFound = layout.findViewById(R.id.no_device_found);
        //Assign the array to the scan adapter and set it the list
        mAdapter = new DevicesAdapter(mDevices);
        //assign adapter to listview
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(onClick);
        // set the device scanner instance
        mScanner = new NixDeviceScanner(context);
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.device_list_title_searching)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mScanner.stopDevicesScan();
                    }
                })
                .setView(layout);
        // If the new scanner already reports a scan in progress, it is stopped and no scan is
        // started here, so the list stays empty.
        if (mScanner.isScanning()) {
            mScanner.stopDevicesScan();
        }
        else {
            scanLeDevice();
        }
        return builder.create();
    }
    //item clicked

    AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stopping first keeps further scan results from touching the list after the dialog is
            // gone.
            if(mScanner.isScanning())
                mScanner.stopDevicesScan();
            // The position indexes mAdapter, which wraps mDevices in its current sorted order.
            MutablePair<BluetoothDevice, Integer> selected = mAdapter.getItem(position);
            // device selected
            mCallback.onDeviceSelected(selected.first);
            DevicesDialogList.this.dismiss();
        }
    };

    /**
     * The list is wired to the onClick field above, not to this fragment, so this method does not
     * handle row taps.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    /**-------------------------Searches for bluetooth devices----------------------------------*/
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // dismiss progress circle
            if(searching.getVisibility() != View.INVISIBLE){
                // Runs only on the first result while the progress indicator is still showing: the
                // list is revealed and the no-device timer is stopped.
                searching.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                timer.cancel();
            }
            // A device found after the timeout replaces the no-device label.
            noDeviceFound.setVisibility(View.GONE);
            boolean exist = false;
            //check for duplicates
            for (MutablePair<BluetoothDevice, Integer> pair : mDevices) {
                // Devices are matched by hardware address, and a repeat sighting only refreshes
                // the stored RSSI, so a device seen at -70 and then at -55 stays one row holding
                // -55.
                if (pair.first.getAddress().compareTo(device.getAddress()) == 0) {
                    pair.second = rssi;
                    exist = true;
                }
            }
            // add device to device list
            if (!exist) {
                mDevices.add(new MutablePair<BluetoothDevice, Integer>(device, rssi));
            }
            //sort list by signal strength
            Collections.sort(mDevices, new SignalComparator());
            //update adapter
            mAdapter.notifyDataSetChanged();
        }
    };

   private void scanLeDevice() {
        // Clearing first drops the results of any earlier scan before the callback starts adding
        // new ones.
        mDevices.clear();
        mAdapter.notifyDataSetChanged();
        mScanner.startDevicesScan(mLeScanCallback);
        // If the scanner did not enter the scanning state, the dialog closes and the
        // bluetooth_state_error message is shown instead of a list.
        if(!mScanner.isScanning()) { // send the error message
            dismiss();
            Toast.makeText(context, R.string.bluetooth_state_error, Toast.LENGTH_LONG).show();
        }else{  // wait for scan finishing
            // 20000 ms in total with 10000 ms ticks; onTick does nothing, so only onFinish at 20
            // seconds has an effect.
            timer = new CountDownTimer(20000,  10000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    // Reached only when no result cancelled the timer: the spinner is hidden and
                    // the no-device label shown.
                    if(searching.getVisibility() == View.VISIBLE){
                        // If it don't discover any device and timer has finished
                        searching.setVisibility(View.INVISIBLE);
                    }
                    noDeviceFound.setVisibility(View.VISIBLE);
                }
            }.start();
        }
    }
}
