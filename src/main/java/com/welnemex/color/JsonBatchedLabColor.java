/*
 * Pairs a batch name with a Lab color, either parsed from a JSON object or passed in, and answers
 * every color query by delegating to that Lab.
 */
package com.welnemex.color;

import com.google.gson.JsonObject;

public class JsonBatchedLabColor implements BatchedLabColor {
    private final LabColor lab;
    private final String batch;

    /**
     * Prefers the d50L, d50a and d50b keys whenever d50L is present, and then d50a and d50b must
     * exist too; otherwise it reads L, a and b. A missing key makes get return null, and the next
     * getAsDouble throws a NullPointerException.
     */
    public JsonBatchedLabColor(String batch, JsonObject lab) {

        final double l, a, b;
        if (lab.has("d50L")) {
            l = lab.get("d50L").getAsDouble();
            a = lab.get("d50a").getAsDouble();
            b = lab.get("d50b").getAsDouble();
        } else {
            l = lab.get("L").getAsDouble();
            a = lab.get("a").getAsDouble();
            b = lab.get("b").getAsDouble();
        }
        // Defaults to D50 and the two-degree observer. Both the illuminant key and the observer
        // key must be present to override them, so either key alone is ignored.
        Illuminants illuminant = Illuminants.D50;
        Observer observer = Observer.TWO_DEGREE;

        if (lab.has("illuminant") && lab.has("observer")) {
            illuminant = Illuminants.fromString(lab.get("illuminant").getAsString());
            observer = Observer.fromString(lab.get("observer").getAsString());
        }


        this.lab = new Lab(l, a, b, illuminant, observer);
        this.batch = batch;
    }

    /**
     * Stores the given Lab directly, so this object and the caller share it.
     */
    public JsonBatchedLabColor(String batch, LabColor lab) {
        this.batch = batch;
        this.lab = lab;
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor other) {
        return lab.compare(type, other);
    }

    @Override
    public double getA() {
        return lab.getA();
    }

    @Override
    public double getB() {
        return lab.getB();
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public Illuminants getIlluminant() {
        return lab.getIlluminant();
    }

    @Override
    public double getL() {
        return lab.getL();
    }

    @Override
    public Observer getObserverAngle() {
        return lab.getObserverAngle();
    }

    @Override
    public int toColor() {
        return lab.toColor();
    }


    @Override
    public String toHex() {
        return lab.toHex();
    }

    @Override
    public LabColor toLab(Illuminants newIlluminant) {
        return lab.toLab(newIlluminant);
    }
}
