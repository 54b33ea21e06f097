/*
 * Contract for a connected colour instrument, plus static helpers that classify a model string by
 * numeric range. A model below 10 is a ColorMuse, one in [11, 12) is a Spectro and one in [12, 13)
 * is a ColorMuse Pro, while only the exact strings "11.1" and "12.1" are the SCI variants. The
 * range helpers throw NumberFormatException for a non-numeric model and NullPointerException for
 * null.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;

import java.util.Collection;

public interface ColorInstrument {
    static boolean isColorMuse(ColorInstrument instrument) {
        return isColorMuse(instrument.getModel());
    }

    static boolean isColorMuse(String model) {
        // For example, "9.5" gives true and "11.1" gives false.
        return Float.parseFloat(model) < 10;
    }

    static boolean isColorMusePro(String model) {
        double parsed = Float.parseFloat(model);
        // The model is parsed as a float and widened to double. For example, "12.9" gives true and
        // "13" gives false.
        return parsed >= 12 && parsed < 13;
    }

    static boolean isColorMusePro(ColorInstrument instrument) {
        return isColorMusePro(instrument.getModel());
    }

    static boolean isColorMuseProSCI(ColorInstrument instrument) {
        return isColorMuseProSCI(instrument.getModel());
    }

    static boolean isColorMuseProSCI(String model) {
        // This is an exact string match, so "12.10" is not SCI even though isColorMusePro("12.10")
        // is true.
        return model.equals("12.1");
    }

    static boolean isSpectro(ColorInstrument instrument) {
        return isSpectro(instrument.getModel());
    }

    static boolean isSpectro(String model) {
        double parsed = Float.parseFloat(model);
        return parsed >= 11 && parsed < 12;
    }

    static boolean isSpectroSCI(ColorInstrument instrument) {
        return isSpectroSCI(instrument.getModel());
    }

    static boolean isSpectroSCI(String model) {
        return model.equals("11.1");
    }

    String getSerial();
    String getModel();
    BluetoothDevice getPeripheral();
    ScanCount getScanCounts();

    boolean isConnected();
    boolean isCalibrated();
    void disconnect();

    <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener callback, OnErrorListener<VariableException> errorListener);

    void requestCalibration(OnColorCaptureListener callback, OnErrorListener onErrorListener);
    void requestColorScan(OnColorCaptureListener callback, OnErrorListener onErrorListener);
    void requestBattery(OnBatteryLevelCaptureListener callback);
    void requestChargingIndication(OnChargingIndicationListener chargingIndicationListener);

    String getFirmwareText(Context context);

    void setButtonPressListener(OnButtonPressListener callback);
    void setDisconnectListener(OnDisconnectListener callback);
    void setKeepAlive(boolean enabled);
}
