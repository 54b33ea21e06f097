package com.zenvetra.sherlockprofessionalcolorsystem.util;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Orders device/RSSI pairs strongest first: for -40 and -70, -70 - (-40) = -30, so -40 sorts
 * first.
 */
public class SignalComparator implements Comparator<MutablePair<BluetoothDevice,Integer>> {
    @Override
    public int compare(MutablePair<BluetoothDevice, Integer> pair1, MutablePair<BluetoothDevice, Integer> pair2) {
        if (pair1 == null && pair2 == null) return 0;
        if (pair1 == null) return 1;    //Null entries sort last
        if (pair2 == null) return -1;   //Null entries sort last
        return pair2.second - pair1.second; //Highest signal strength is higher number - lowest RSSI is more negative
    }
}
