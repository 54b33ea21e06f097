/*
 * Lists Bluetooth devices by name and address for a list view, reusing rows through a ViewHolder
 * kept in the view's tag. Names have "ColorMuse-" removed, and devices that report no name show
 * "--". No signal data is held, so the icon view is looked up but never set.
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

import java.util.List;

public class MuseDevicesAdapter extends BaseAdapter {

    /**
     * The caller's list is held directly, so outside changes show on the next rebind.
     */
    List<BluetoothDevice> mDevices;

    public MuseDevicesAdapter(List<BluetoothDevice> devices) {
        this.mDevices = devices;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public BluetoothDevice getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder itemHolder;

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_item, viewGroup, false);
            itemHolder = new ViewHolder();
            itemHolder.tvDeviceName = view.findViewById(R.id.deviceName);
            itemHolder.tvDeviceAddress = view.findViewById(R.id.deviceAddress);
            itemHolder.imageView = view.findViewById(R.id.signalIcon);
            view.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) view.getTag();
        }
        // replace removes every occurrence of the prefix, not only a leading one; for example,
        // "ColorMuse-1234" becomes "1234". getName() is called twice, once for the check and once
        // for the value.
        String name = mDevices.get(i).getName() != null ? mDevices.get(i).getName().replace("ColorMuse-", "") : "--";
        itemHolder.tvDeviceName.setText(name);
        itemHolder.tvDeviceAddress.setText(mDevices.get(i).getAddress());
        return view;
    }

    static class ViewHolder {

        TextView tvDeviceName;
        TextView tvDeviceAddress;
        ImageView imageView;
    }
}
