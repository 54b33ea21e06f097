/*
 * Holds one spectrophotometer reading: identifying strings, the wavelength start and step, raw
 * sensor values, a spectral curve, and optional battery, scan count and white-tile arrays. It can
 * be built from a parsed JSON object or from decoded values. Both paths end by deriving a hex
 * color from the curve under D50 with the two-degree observer, and that value is kept for toHex
 * and toColor. Lab values under other lighting are computed from the curve on each call. toMap
 * writes the fields back under the keys the JSON constructor reads, leaving out optional values
 * that are absent.
 */
package com.welnemex.bluetooth.spectro;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.JsonBatchedLabColor;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.util.export.ProductExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpectroScan implements ColorScan {

    private final String serial;
    private final String model;
    private final String batch;
    private final int start;
    private final int step;
    private final double[] rawColor;
    private final SpectralCurve curve;
    private final String hex;
    private final long scanCount;
    private final float[] wtSpectrum;
    private final float[] wtNormalized;
    /**
     * Holds -1 when the reading reported no battery level; scanCount uses the same marker, and
     * toMap skips either field when it holds it.
     */
    private final float battery;

    public SpectroScan(JsonObject object) {
        // serial, model, batch, start, step, raw_color and curve are required: a missing key makes
        // get return null, and the getAs call on it then fails.
        this.serial = object.get("serial").getAsString();
        this.model = object.get("model").getAsString();
        this.batch = object.get("batch").getAsString();
        this.start = object.get("start").getAsInt();
        this.step = object.get("step").getAsInt();
        this.battery = (object.has("battery")) ? object.get("battery").getAsFloat() : -1f;

        if(object.has("wt_normalized")) {
            JsonArray wtNormalizedArray = object.getAsJsonArray("wt_normalized");
            this.wtNormalized = ProductExporter.toFloatArray(wtNormalizedArray);
        } else {
            this.wtNormalized = null;
        }

        JsonArray rawColorJson = object.getAsJsonArray("raw_color");
        this.rawColor = new double[rawColorJson.size()];

        int i = 0;
        for (JsonElement element : rawColorJson) {
            this.rawColor[i++] = element.getAsDouble();
        }

        JsonArray curveJson = object.getAsJsonArray("curve");
        double[] curveData = new double[curveJson.size()];

        i = 0;
        for (JsonElement element : curveJson) {
            curveData[i++] = element.getAsDouble();
        }

        // The curve must be set before the next line, because toLabColor reads it to derive the
        // cached hex.
        this.curve = new SpectralCurve(curveData, start, step);
        this.hex = toLabColor(Illuminants.D50, Observer.TWO_DEGREE).toHex();
        this.scanCount = object.has("scan_count") ? object.get("scan_count").getAsLong() : -1;

        if(object.has("wt_spectrum")) {
            JsonArray wtSpectrumArray = object.getAsJsonArray("wt_spectrum");
            this.wtSpectrum = ProductExporter.toFloatArray(wtSpectrumArray);
        } else {
            this.wtSpectrum = null;
        }
    }

    public SpectroScan(String serial, String model, String batch, float battery, float[] rawColor,
        float[] wtNormalized, float[] wtSpectrum, double[] curve, int start, int end, int interval,
        long scanCount) {

        // Start must lie between 340 and 830 and must not exceed end; for start 350 and end 340
        // this check throws first, with the starting-wavelength message.
        if (start < 340 || start > 830 || start > end) {
            throw new IllegalArgumentException("Invalid Starting Wavelength");
        }
        if (end < start || end > 830) {
            throw new IllegalArgumentException("Invalid Ending Wavelength");
        }

        // The end wavelength is only validated, never stored; the curve is defined by start and
        // interval alone.
        this.start = start;
        this.step = interval;
        this.scanCount = scanCount;
        this.battery = battery;
        this.curve = new SpectralCurve(curve, start, interval);
        this.serial = serial;
        this.batch = batch;
        this.model = model;
        // The float readings are widened into a new double array, so later writes to the caller's
        // float array do not reach this scan.
        this.rawColor = new double[rawColor.length];

        for (int i = 0; i < rawColor.length; ++i) {
            this.rawColor[i] = rawColor[i];
        }

        this.hex = toLabColor(Illuminants.D50, Observer.TWO_DEGREE).toHex();
        this.wtNormalized = wtNormalized;
        this.wtSpectrum = wtSpectrum;
    }

    public LabColor toLabColor(Illuminants illuminant, Observer observer) {
        return this.curve.toLab(illuminant, observer);
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return toLabColor(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        return toLabColor(illuminant, observer);
    }

    @Override
    public List getBatchedLabColors(Illuminants illuminant, Observer observer) {
        // Returns a one-item list that pairs this scan's batch name with its single Lab value,
        // taken under the requested illuminant and observer.
        BatchedLabColor batchedLabColor = new JsonBatchedLabColor(batch, toLabColor(illuminant, observer));
        List<BatchedLabColor> batchedLabColorList = new ArrayList<>();
        batchedLabColorList.add(batchedLabColor);
        return batchedLabColorList;
    }

    @Override
    public String getModel() {
        return this.model;
    }

    @Override
    public double[] getRawColor() {
        return this.rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return this.curve;
    }

    @Override
    public int toColor() {
        // Parses the cached hex, so the color int always reflects D50 and the two-degree observer,
        // whatever lighting other calls use.
        return Color.parseColor(toHex());
    }

    @Override
    public String toHex() {
        return hex;
    }

    @Override
    public Map<String, Object> toMap() {

        Map<String, Object> map = new HashMap<>();
        map.put("serial", this.serial);
        map.put("model", this.model);
        map.put("batch", this.batch);
        map.put("start", this.start);
        map.put("step", this.step);
        map.put("raw_color", this.rawColor);

        if(this.scanCount != -1) {
            map.put("scan_count", this.scanCount);
        }

        if(this.battery != -1f) {
            map.put("battery", this.battery);
        }

        if(this.wtNormalized != null) {
            // The white-tile float arrays are copied into JsonArray values, while raw_color is
            // stored as the double array itself.
            JsonArray jsonArray = new JsonArray();
            for(int i = 0; i < this.wtNormalized.length; i++) {
                jsonArray.add(this.wtNormalized[i]);
            }
            map.put("wt_normalized", jsonArray);
        }

        if(this.wtSpectrum != null) {
            JsonArray jsonArray = new JsonArray();
            for(int i = 0; i < this.wtSpectrum.length; i++) {
                jsonArray.add(this.wtSpectrum[i]);
            }
            map.put("wt_spectrum", jsonArray);
        }

        map.put("curve", this.curve.getRawData());
        return map;
    }

}
