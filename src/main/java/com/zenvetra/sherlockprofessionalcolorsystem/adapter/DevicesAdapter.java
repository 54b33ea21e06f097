/*
 * Feeds a list of Bluetooth devices, each paired with a signal strength, to a list view, one row
 * per pair. Each row shows the device name, the address and a signal-bar icon chosen from the
 * integer in the pair. The adapter holds the caller's list directly, so changes to that list
 * appear when the view next rebinds. Row views are reused through a ViewHolder stored as the
 * view's tag.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetra.sherlockprofessionalcolorsystem.R;
import com.zenvetra.sherlockprofessionalcolorsystem.util.MutablePair;

import java.util.ArrayList;

public class DevicesAdapter extends BaseAdapter {

    /**
     * The caller's list itself, not a copy; first is the device and second the RSSI value used for
     * the icon.
     */
    ArrayList<MutablePair<BluetoothDevice, Integer>> mDevices;

    public DevicesAdapter(ArrayList<MutablePair<BluetoothDevice, Integer>> devices) {
        this.mDevices = devices;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public MutablePair<BluetoothDevice, Integer> getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder itemHolder;

        // Views are inflated only when none is recycled, so the findViewById lookups run once per
        // row view rather than on every bind.
        if(view == null){
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_item, viewGroup, false);
            itemHolder = new ViewHolder();
            itemHolder.tvDeviceName = view.findViewById(R.id.deviceName);
            itemHolder.tvDeviceAddress = view.findViewById(R.id.deviceAddress);
            itemHolder.imageView = view.findViewById(R.id.signalIcon);
            view.setTag(itemHolder);
        }else{
            itemHolder = (ViewHolder) view.getTag();
        }

        // getName() can return null, in which case the name text is empty.
        itemHolder.tvDeviceName.setText(mDevices.get(i).first.getName());
        itemHolder.tvDeviceAddress.setText(mDevices.get(i).first.getAddress());

        // second is an Integer unboxed for the call, so a null entry would throw here.
        int resId = getDrawableId(mDevices.get(i).second);

        itemHolder.imageView.setImageResource(resId);

        return view;
    }

    static class ViewHolder{

        TextView tvDeviceName;
        TextView  tvDeviceAddress;
        ImageView imageView;
    }

    /**
     * Maps RSSI to one of six bar icons by threshold: five bars at -42 and above, four down to
     * -54, three down to -67, two down to -75, one down to -90, and none below that. For example,
     * -60 fails the first two tests and falls in the -54 to -67 band, which gives three bars.
     */
    int getDrawableId (int RSSI) {

        int drawableId = R.drawable.signal_bars_0;

        if (RSSI >= -42) {
            drawableId = R.drawable.signal_bars_5;
        } else if ((RSSI < -42) && (RSSI >= -54)) {
            drawableId = R.drawable.signal_bars_4;
        } else if ((RSSI < -54) && (RSSI >= -67)) {
            drawableId = R.drawable.signal_bars_3;
        } else if ((RSSI < -67) && (RSSI >= -75)) {
            drawableId = R.drawable.signal_bars_2;
        } else if ((RSSI < -75) && (RSSI >= -90)) {
            drawableId = R.drawable.signal_bars_1;
        }

        return  drawableId;
    }
}
