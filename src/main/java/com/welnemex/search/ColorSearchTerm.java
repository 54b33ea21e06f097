package com.welnemex.search;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * A colour to search products by: its adjusted Lab (may be null) and its Labs per batch.
 */
public interface ColorSearchTerm {
    LabColor getAdjustedLabColor();

    <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer);
}
