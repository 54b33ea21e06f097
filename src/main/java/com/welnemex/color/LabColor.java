/*
 * A Lab colour with its illuminant and observer. It can convert to another illuminant, compare
 * with another colour by a chosen ColorDelta type, and write itself to a map that create reads
 * back.
 */
package com.welnemex.color;

import java.util.Map;

public interface LabColor extends Colorable {
    double getL();
    double getA();
    double getB();
    Illuminants getIlluminant();
    Observer getObserverAngle();
    LabColor toLab(Illuminants illuminant);
    double compare(ColorDelta.Types type, LabColor other);
    Map<String, Object> toMap();

    /**
     * Reads a map shaped like Lab.toMap: "L", "a", "b", "illuminant" and "observer".
     */
    static LabColor create(Map<String, Object> map) {
        // A missing key or a non-numeric L, a or b throws; an unknown illuminant name becomes D50
        // through fromString.
        return new Lab(((Number) map.get("L")).doubleValue(), ((Number) map.get("a")).doubleValue(),
                ((Number) map.get("b")).doubleValue(), Illuminants.fromString(map.get("illuminant").toString()),
                Observer.fromString(map.get("observer").toString()));
    }
}
