package com.welnemex.color;

/**
 * CIE standard illuminants. Parcels and Realm store them by ordinal and name().
 */
public enum Illuminants {
    A, B, C, D50, D65, E, F2, F7, F11;

    /**
     * Accepts name() in any case, which toString also gives; unknown keys fall back to D50.
     */
    public static Illuminants fromString(String illuminantKey) {
        for (Illuminants illuminant : values()) {
            if (illuminant.name().equalsIgnoreCase(illuminantKey)) {
                return illuminant;
            }
        }
        return D50;
    }
}
