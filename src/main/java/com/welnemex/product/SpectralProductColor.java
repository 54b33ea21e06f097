/*
 * A product colour backed by a spectral curve, from which a Lab is derived for any chosen
 * illuminant and observer pair.
 */
package com.welnemex.product;

import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import java.util.Map;

/**
 * A product colour measured as a spectrum.
 */
public interface SpectralProductColor extends ProductColor {
    LabColor toLab(Illuminants illuminant, Observer observer);

    SpectralCurve getSpectralCurve();

    Map<String, Object> toMap();
}
