/*
 * Flattens a product's colors into a list of plain maps for export, one map per color index. Plain
 * and spectral colors are first pooled into a SparseArray keyed by index, so each map draws on
 * every color sharing that index. Within a group, the color whose batch is "adjusted" supplies
 * composition, hex, name and Lab, and each other batch becomes one entry of the "mcs" measurement
 * list. Spectral measurements are looked up again in the product's spectral list to add
 * per-illuminant Lab values and the raw spectrum. Two small helpers copy Gson number arrays into
 * primitive arrays.
 */
package com.welnemex.util.export;

import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SpectralProductColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public class ProductExporter {

    /**
     * Key function used to group one index's colors by batch name in toExportMaps.
     */
    private static String batchOf(ProductColor productColor) {
        return productColor.getBatch();
    }

    /**
     * Returns one map per distinct color index, in ascending index order because SparseArray keeps
     * its keys sorted. Example: an "adjusted" color plus batch "b1" at index 3 gives one map
     * holding comp, hex, name, lab and an mcs list of one measurement for "b1".
     */
    public static List<Map<String, Object>> toExportMaps(Product product) {

        List<Map<String, Object>> colorMaps = new ArrayList<>();
        SparseArray<List<ProductColor>> indexGrouping = new SparseArray<>();
        List<ProductColor> productColors = product.getProductColors();
        List<SpectralProductColor> spectralColors = product.getSpectralColors();

        // Both loops fill the same grouping, so a plain and a spectral color with the same index
        // land in one list, plain colors first.
        for (ProductColor productColor : productColors) {
            List<ProductColor> productColorIndexGroup = indexGrouping.get(productColor.getIndex());

            if (productColorIndexGroup == null) {
                productColorIndexGroup = new ArrayList<>();
                indexGrouping.put(productColor.getIndex(), productColorIndexGroup);
            }

            productColorIndexGroup.add(productColor);
        }

        for (ProductColor spectralProductColor : spectralColors) {
            List<ProductColor> productColorIndexGroup = indexGrouping.get(spectralProductColor.getIndex());

            if (productColorIndexGroup == null) {
                productColorIndexGroup = new ArrayList<>();
                indexGrouping.put(spectralProductColor.getIndex(), productColorIndexGroup);
            }

            productColorIndexGroup.add(spectralProductColor);
        }

        for (int i = 0; i < indexGrouping.size(); i++) {
            List<ProductColor> indexedProductColorGroup = indexGrouping.valueAt(i);
            // Read only by the batch collect below, which runs at most once per group; a group of
            // one color leaves it unread.
            Stream<ProductColor> indexedStream = StreamSupport.stream(indexedProductColorGroup);

            Map<String, Object> colorMap = new HashMap<>();
            // The map is added before it is filled, so a group with no adjusted color still yields
            // an entry holding only "mcs".
            colorMaps.add(colorMap);

            for (ProductColor productColorInGroup : indexedProductColorGroup) {
                // If more than one color in a group is "adjusted", the later one overwrites the
                // earlier values.
                if (productColorInGroup.getBatch().equals("adjusted")) {
                    colorMap.put("comp", productColorInGroup.getPercentageMakeup());
                    colorMap.put("hex", productColorInGroup.toHex());
                    colorMap.put("name", productColorInGroup.getName());
                    colorMap.put("lab", productColorInGroup.getAdjustedLabColor().toMap());
                }
            }

            List<Map<String, Object>> measurementMap = new ArrayList<>();
            colorMap.put("mcs", measurementMap);

            // A group of a single color keeps an empty "mcs" list.
            if (indexedProductColorGroup.size() > 1) {
                // Collectors.toMap throws IllegalStateException if two colors in the group share a
                // batch name, and the HashMap result gives the measurements no fixed order.
                Map<String, ProductColor> colorsByBatch = indexedStream.collect(Collectors.toMap(ProductExporter::batchOf, Functions.identity()));

                for (Map.Entry<String, ProductColor> batch : colorsByBatch.entrySet()) {
                    if (batch.getKey().equals("adjusted")) {
                        continue;
                    }

                    Map<String, Object> measurement = new HashMap<>();

                    // Models that ColorInstrument reports as ColorMuse give only a D50, 2° Lab
                    // value; any other model takes the spectral path.
                    if (ColorInstrument.isColorMuse(batch.getValue().getModel())) {
                        // ColorMuse
                        measurement.put("lab", batch.getValue().getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0).toLab(Illuminants.D50).toMap());
                        measurement.put("batch", batch.getKey());
                        measurement.put("model", batch.getValue().getModel());
                    } else {
                        // Spectral
                        // Assuming that we didn't measure the same index twice in the same batch
                        Optional<SpectralProductColor> spectralColor = StreamSupport.stream(spectralColors).filter(p -> p.getBatch().equals(batch.getKey()) && p.getIndex() == batch.getValue().getIndex()).findFirst();

                        // A batch with no spectral color of the same batch and index adds no
                        // measurement.
                        if (spectralColor.isEmpty()) {
                            continue;
                        }

                        measurement.put("batch", batch.getKey());
                        measurement.put("model", spectralColor.get().getModel());
                        // The headline Lab is the first batched value under D50 with the 2°
                        // observer, the same rule as for ColorMuse readings.
                        measurement.put("lab", spectralColor.get().getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0).toLab(Illuminants.D50).toMap());
                        // For each illuminant the 2° values come first, then the 10° values, each
                        // converted to Lab under that illuminant; the collect concatenates the
                        // per-illuminant lists into one flat list in illuminant order, which holds
                        // even in parallel because the source list is ordered.
                        measurement.put("spectrum_labs", StreamSupport.parallelStream(Arrays.asList(Illuminants.values())).map(illuminant -> {
                            List<BatchedLabColor> batchedLabColors = spectralColor.get().getBatchedLabColors(illuminant, Observer.TWO_DEGREE);
                            batchedLabColors.addAll(spectralColor.get().getBatchedLabColors(illuminant, Observer.TEN_DEGREE));

                            List<Map<String, Object>> labs = new ArrayList<>();

                            for (BatchedLabColor blc : batchedLabColors) {
                                labs.add(blc.toLab(illuminant).toMap());
                            }

                            return labs;
                        }).<List<Map<String, Object>>>collect(ArrayList::new, List::addAll, List::addAll));
                        measurement.put("spectrum", spectralColor.get().toMap());
                    }

                    measurementMap.add(measurement);
                }
            }
        }

        return colorMaps;
    }

    /**
     * Reads each element as a double; an empty Gson array gives an empty array.
     */
    public static double[] toDoubleArray(JsonArray array) {
        double[] values = new double[array.size()];

        for (int i = 0; i < array.size(); i++) {
            values[i] = array.get(i).getAsDouble();
        }

        return values;
    }

    public static float[] toFloatArray(JsonArray array) {
        float[] values = new float[array.size()];

        for (int i = 0; i < array.size(); i++) {
            values[i] = array.get(i).getAsFloat();
        }

        return values;
    }
}
