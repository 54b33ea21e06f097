/*
 * Builds a color scan from a JSON object: the batch, the serial, an optional model, a raw color
 * array, two adjusted Lab readings (one of them for the ten-degree observer) and a list of
 * per-batch Lab colors. toMap turns the scan back into a plain map. Reads pick the adjusted
 * reading by observer and convert it to the requested illuminant. Batched colors are returned only
 * when both their illuminant and their observer match exactly.
 */
package com.welnemex.color;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.util.export.ProductExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

class JsonColorScan implements ColorScan {

    private final List<BatchedLabColor> batchedLabs;
    private final String batch;
    private final String serial;
    private final String model;
    private final double[] rawColor;
    private LabColor adjustedLab;
    private LabColor adjustedLab10Degree;

    /**
     * An absent batch or serial key makes get return null, and getAsString then throws. An absent
     * batched_labs key makes size() throw. Only model is optional, and it defaults to an empty
     * string.
     */
    JsonColorScan(JsonObject scan) {
        batch = scan.get("batch").getAsString();
        serial = scan.get("serial").getAsString();
        model = scan.has("model") ? scan.get("model").getAsString() : "";
        rawColor = ProductExporter.toDoubleArray(scan.getAsJsonArray("raw_color"));
        adjustedLab = new Lab(scan.getAsJsonObject("adjusted_lab"));
        adjustedLab10Degree = new Lab(scan.getAsJsonObject("adjusted_lab_10_degree"));

        JsonArray jBatchedLabs = scan.getAsJsonArray("batched_labs");
        batchedLabs = new ArrayList<>(jBatchedLabs.size());
        // Each entry object is read twice: once for its batch string, and once through new
        // Lab(lab) for its color values.
        for (JsonElement blab : jBatchedLabs) {
            JsonObject lab = blab.getAsJsonObject();
            BatchedLabColor color = new JsonBatchedLabColor(lab.get("batch").getAsString(), new Lab(lab));
            batchedLabs.add(color);
        }
    }

    /**
     * Objects.equals accepts null on either side, so a color with a null illuminant matches only a
     * null request.
     */
    private static boolean matches(Illuminants i, Observer a, BatchedLabColor lab) {
        return Objects.equals(lab.getIlluminant(), i) && Objects.equals(lab.getObserverAngle(), a);
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLab;
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        // Only TEN_DEGREE selects the ten-degree reading, and every other observer gets
        // adjustedLab. A null observer throws a NullPointerException in the switch.
        LabColor lab;
        switch (observer) {
            case TEN_DEGREE:
                lab = adjustedLab10Degree;
                break;
            default:
                lab = adjustedLab;
        }

        return lab.toLab(illuminant);
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        // Builds a new list on each call. The list is empty when no batched color matches both the
        // illuminant and the observer.
        return StreamSupport.stream(batchedLabs).filter(lab -> matches(illuminant, observer, lab)).collect(Collectors.toList());
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public double[] getRawColor() {
        // Returns the stored array itself, so a caller's changes show up in this scan and in
        // toMap.
        return rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // No spectral data is parsed from JSON, so this returns null every time.
        return null;
    }

    @Override
    public int toColor() {
        return adjustedLab.toColor();
    }

    @Override
    public String toHex() {
        return adjustedLab.toHex();
    }

    @Override
    public Map<String, Object> toMap() {
        // Each batched entry is written as a batch string plus a nested lab map, after the color
        // is converted to its own illuminant.
        final Map<String, Object> doc = new HashMap<>();
        doc.put("batch", batch);
        doc.put("serial", serial);
        // TextUtils.isEmpty is true for both null and empty strings, so an empty model is left out
        // of the map, matching the constructor's empty default.
        if (!TextUtils.isEmpty(model)) doc.put("model", model);
        doc.put("raw_color", rawColor);

        doc.put("adjusted_lab", adjustedLab.toMap());
        doc.put("adjusted_lab_10_degree", adjustedLab10Degree.toMap());
        final List<Map<String, Object>> batchedLabs = new ArrayList<>();
        for (BatchedLabColor lab : this.batchedLabs) {
            final Map<String, Object> product = new HashMap<>();
            product.put("batch", lab.getBatch());
            product.put("lab", lab.toLab(lab.getIlluminant()).toMap());
            batchedLabs.add(product);
        }
        doc.put("batched_labs", batchedLabs);
        return doc;
    }
}
