/*
 * Realm-stored spectral measurement of one product color. It holds a curve of float samples with
 * its start and step, tied to the owning product UUID, the color's position, and a batch and model
 * name. The JSON constructor also keeps the measurement's precomputed Lab values in memory. A row
 * loaded from Realm has none, so getBatchedLabColors then queries the product realm for matching
 * batched records. Lab conversion goes through getSpectralCurve, and toMap exports only the
 * spectrum shape.
 */
package com.welnemex.product;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.JsonBatchedLabColor;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.search.BatchedLabRecord;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

@RealmClass(name = "VRLMSpectrum")
public class SpectrumColor extends RealmObject implements SpectralProductColor {
    int step;

    int start;

    /**
     * colorIndex and owningProductUUID together point at the product color this spectrum belongs
     * to, matching the position JsonProduct gives it.
     */
    @Index
    int colorIndex;

    @Index@Required
    String owningProductUUID;

    @Index@Required
    String batch;

    @Required
    String model;

    @Required
    RealmList<Float> curve;

    // only set when built from JSON; otherwise lab colors are read from the product realm
    @Ignore
    private final List<BatchedLabColor> labColors;

    /**
     * Used by Realm when loading rows. Leaving labColors null is what sends getBatchedLabColors to
     * the database.
     */
    public SpectrumColor() {
        this.labColors = null;
    }

    /**
     * Expects model, batch, a spectrum object with step, start and curve, and a spectrum_labs
     * array. If any of these is missing, the Gson access fails.
     */
    public SpectrumColor(String owningProductUUID, int colorIndex, JsonObject json) {
        setOwningProductUUID(owningProductUUID);
        setColorIndex(colorIndex);
        this.setModelName(json.get("model").getAsString());
        this.setBatchName(json.get("batch").getAsString());

        JsonObject spectrum = json.getAsJsonObject("spectrum");
        this.setStep(spectrum.get("step").getAsInt());
        this.setStart(spectrum.get("start").getAsInt());

        JsonArray curveAsFloats = spectrum.getAsJsonArray("curve");
        this.setCurve(new RealmList<Float>());
        // Each value is stored as a float, so the curve keeps only float precision whatever the
        // JSON held.
        for (JsonElement elem : curveAsFloats){
            this.getCurve().add(elem.getAsFloat());
        }

        JsonArray labColors = json.getAsJsonArray("spectrum_labs");

        this.labColors = new ArrayList<>();

        for (JsonElement elem : labColors){
            // Each Lab value takes this spectrum's batch name.
            BatchedLabColor labColor = new JsonBatchedLabColor(this.getBatchName(), elem.getAsJsonObject());
            this.labColors.add(labColor);
        }
    }

    /**
     * Objects.equals compares the record's illuminant and observer to the requested ones, so a
     * null argument matches only a record whose value is also null.
     */
    private static boolean matchesIlluminantAndObserver(Illuminants illuminants, Observer observer, BatchedLabColor input) {
        return Objects.equals(input.getIlluminant(), illuminants) && Objects.equals(input.getObserverAngle(), observer);
    }

    String getBatchName() {
        return batch;
    }

    void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    void setCurve(RealmList<Float> curve) {
        this.curve = curve;
    }

    void setModelName(String model) {
        this.model = model;
    }

    String getModelName() {
        return model;
    }

    void setStart(int start) {
        this.start = start;
    }

    void setBatchName(String batchName) {
        this.batch = batchName;
    }

    void setStep(int step) {
        this.step = step;
    }

    int getColorIndex() {
        return colorIndex;
    }

    void setOwningProductUUID(String owningProductUUID) {
        this.owningProductUUID = owningProductUUID;
    }

    String getOwningProductUUID() {
        return owningProductUUID;
    }

    int getStart() {
        return start;
    }

    RealmList<Float> getCurve() {
        return curve;
    }

    int getStep() {
        return step;
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return null;
    }

    @Override
    public int toColor() {
        return this.getAdjustedLabColor().toColor();
    }

    @Override
    public String getBatch() {
        return getBatchName();
    }

    @Override
    public <T extends BatchedLabColor> List<T> getBatchedLabColors(final Illuminants illuminants, final Observer observer) {
        @SuppressWarnings("unchecked")
        List<T> ownLabColors = (List<T>) this.labColors;
        // In-memory path: filters the stored Lab values by illuminant and observer without
        // touching Realm.
        if (ownLabColors != null) {
            return StreamSupport.stream(ownLabColors)
                    .filter(input -> matchesIlluminantAndObserver(illuminants, observer, input))
                    .collect(Collectors.toList());
        }

        // try-with-resources closes the Realm instance on exit. That is why copyFromRealm is used:
        // it returns detached objects that stay readable afterwards.
        try (
            Realm realm = Realm.getInstance(RealmManager.getProductRealmConfiguration(Variable.instance().getConfiguration()))) {
            // The filters pick records of the same product, color position and batch under the
            // given illuminant and observer. Because batch must also differ from "adjusted", a
            // spectrum whose batch is named "adjusted" gets an empty list. With illuminant and
            // observer both fixed, distinct leaves at most one record.
            @SuppressWarnings("unchecked")
            List<T> batchedColors = (List)
                 realm.copyFromRealm(
                        realm.where(BatchedLabRecord.class)
                                .equalTo("owningProductUUID", this.getOwningProductUUID())
                                .equalTo("owningCompositionDetailPosition", this.getColorIndex())
                                .notEqualTo("batch", "adjusted")
                                .equalTo("batch", this.getBatchName())
                                .equalTo("illuminant", illuminants.name())
                                .equalTo("observer", observer.name())
                                .distinct("illuminant", "observer")
                                .findAll()
                 );
            return batchedColors;
        }
    }

    @Override
    public String getModel() {
        return getModelName();
    }

    @Override
    public int getIndex() {
        return getColorIndex();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public LabColor toLab(Illuminants illuminants, Observer observer) {
        return this.getSpectralCurve().toLab(illuminants, observer);
    }

    @Override
    public double getPercentageMakeup() {
        return 0;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // Widens each stored float to a double in curve order and passes start and step on
        // unchanged.
        double[] curveAsDoubles = new double[this.getCurve().size()];
        for (int j = 0; j < this.getCurve().size(); j++) {
            curveAsDoubles[j] = this.getCurve().get(j);
        }
        return new SpectralCurve( curveAsDoubles, this.getStart(), this.getStep());
    }

    @Override
    public String toHex() {
        return this.getAdjustedLabColor().toHex();
    }

    @Override
    public Map<String, Object> toMap() {

        Map<String, Object> spectrumMap = new HashMap<>();
        spectrumMap.put("start", this.getStart());
        spectrumMap.put("step", this.getStep());

        // Same float-to-double copy as getSpectralCurve. Model, batch and Lab values are not
        // exported.
        double[] curve = new double[this.getCurve().size()];
        int i = 0;
        for(Float val : this.getCurve()){
            curve[i++] = val;
        }

        spectrumMap.put("curve", curve);

        return spectrumMap;
    }


}
