/*
 * Describes one color of a product, usable both as a search term and as a colorable value.
 */
package com.welnemex.product;

import com.welnemex.color.Colorable;
import com.welnemex.search.ColorSearchTerm;

public interface ProductColor extends ColorSearchTerm, Colorable {
    String getBatch();
    int getIndex();
    String getModel();
    String getName();
    double getPercentageMakeup();
}
