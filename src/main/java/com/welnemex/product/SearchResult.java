/*
 * Pairs a matched product with the index of the color that matched and, optionally, a deltaE
 * distance.
 */
package com.welnemex.product;

import java.util.List;

import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;

@SuppressWarnings("WeakerAccess")
public class SearchResult {
    private final Double deltaE;
    private final int matchedColorIndex;
    private final Product product;

    /**
     * Leaves deltaE null, so callers must check it before unboxing.
     */
    public SearchResult(Product product, int matchedColorIndex) {
        this(product, null, matchedColorIndex);
    }

    public SearchResult(Product product, Double deltaE, int matchedColorIndex) {
        this.deltaE = deltaE;
        this.matchedColorIndex = matchedColorIndex;
        this.product = product;
    }

    public Double getDeltaE() {
        return deltaE;
    }

    public int getMatchedColorIndex() {
        return matchedColorIndex;
    }

    /**
     * Scans the product colors for the first whose getIndex equals matchedColorIndex. Optional.get
     * throws NoSuchElementException if none matches, so the index must name a color the product
     * has.
     */
    public ProductColor getMatchedProductColor() {
        List<ProductColor> productColors = product.getProductColors();
        return StreamSupport.stream(productColors)
                .filter(new Predicate<ProductColor>() {
                    @Override
                    public boolean test(ProductColor input) {
                        return input.getIndex() == matchedColorIndex;
                    }
                })
                .findFirst()
                .get();
    }

    public Product getProduct() {
        return product;
    }
}
