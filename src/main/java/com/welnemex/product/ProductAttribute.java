package com.welnemex.product;

import java.util.Map;

/**
 * A product's attribute or filter value: raw key and value, with their translated forms.
 */
public interface ProductAttribute {
    String getKey();

    String getValue();

    String getTranslatedKey();

    String getTranslatedValue();

    boolean isFilterAttribute();

    Map<String, Object> toMap();

    /**
     * The hash column of the filter database: a 64-bit polynomial hash (31 per character, from
     * 1125899906842597) of the raw key, "$$" and the raw value.
     */
    static long hashCode(ProductAttribute attribute) {
        long hash = 1125899906842597L;
        for (char c : (attribute.getKey() + "$$" + attribute.getValue()).toCharArray()) {
            hash = 31 * hash + c;
        }
        return hash;
    }
}
