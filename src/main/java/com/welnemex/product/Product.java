/*
 * Entry point for products: both static factories build a JsonProduct, and the string form parses
 * the text with Gson first. The generic getters let the caller choose the element type, which is
 * an unchecked cast rather than a check.
 */
package com.welnemex.product;

import com.google.gson.JsonObject;
import com.welnemex.color.Colorable;

import java.util.List;
import java.util.Map;

public interface Product extends Colorable {

    static Product create(JsonObject json) {
        return new JsonProduct(json);
    }

    static Product create(String jsonProduct) {
        return new JsonProduct(jsonProduct);
    }
    <T extends ProductAttribute> List<T> getAttributes();
    List<String> getImages();
    <T extends ProductColor> List<T> getProductColors();
    <T extends SpectralProductColor> List<T> getSpectralColors();
    String getUUID();

    @SuppressWarnings("unused")
    <T extends ProductColor> List<T> internalProductColors();
    Map<String,Object> toMap();
}
