/*
 * Common view of a color scan, with factories that either start a calibration request through
 * CalibrationManager or rebuild a scan from JSON text.
 */
package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.CalibrationManager;
import com.welnemex.bluetooth.spectro.SpectroScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.search.ColorSearchTerm;

import java.util.Map;

public interface ColorScan extends Colorable, ColorSearchTerm {

    static void calculate(final String model, final String serial, final double[] rawColor, final CalibrationManager.ColorScanCallback callback, final OnErrorListener errorListener) {
        CalibrationManager.requestCalibration(model, serial, rawColor, callback, errorListener);
    }

    static ColorScan create(String json) {
        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);

        // Only a model value equal to 11.0, ignoring case, yields a SpectroScan; a missing model
        // key or any other value gives a JsonColorScan.
        if(jsonObject.has("model") && jsonObject.get("model").getAsString().equalsIgnoreCase("11.0")) {
            return new SpectroScan(jsonObject);
        } else {
            return new JsonColorScan(jsonObject);
        }

    }

    LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer);
    String getModel();
    double[] getRawColor();
    SpectralCurve getSpectralCurve();
    Map<String, Object> toMap();

}
