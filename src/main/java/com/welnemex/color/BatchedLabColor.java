/*
 * A Lab color tagged with a batch name, along with its illuminant and observer; create reads the
 * map's batch value as text and builds the color from the nested lab map.
 */
package com.welnemex.color;

import java.util.Map;

public interface BatchedLabColor extends Colorable {
    double getL();
    double getA();
    double getB();
    String getBatch();
    LabColor toLab(Illuminants illuminants);
    Illuminants getIlluminant();
    Observer getObserverAngle();
    double compare(ColorDelta.Types comparisonType, LabColor targetColor);

    static BatchedLabColor create(Map<String, Object> map) {
        return new JsonBatchedLabColor(map.get("batch").toString(), LabColor.create( (Map) map.get("lab")));
    }

}
