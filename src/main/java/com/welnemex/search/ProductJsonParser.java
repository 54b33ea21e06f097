/*
 * Streams one product JSON object into an OfflineProduct with Android's JsonReader, reading one
 * token at a time so no full tree is built in memory. parseSearchRoot is the entry point and hands
 * each nested array or object to a private helper for images, sort fields, color composition,
 * filters or attributes. Each helper consumes exactly the tokens of its value and leaves the
 * reader just past it, so the caller's loop can continue with the next name. At every level,
 * unknown names are logged and skipped with skipValue, so extra server fields do not break
 * parsing.
 */
package com.welnemex.search;

import android.util.JsonReader;
import android.util.Log;

import com.welnemex.product.ProductImage;
import com.welnemex.product.ProductKeyValue;

import io.realm.RealmList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java8.util.stream.StreamSupport;

public class ProductJsonParser {

    /**
     * Reads one object of short keys k, v, kt and vt into a ProductKeyValue with the given filter
     * flag; any field absent from the object keeps its initial value. If a name repeats, the last
     * occurrence wins.
     */
    private static ProductKeyValue parseKeyValue(JsonReader reader, boolean isFilter, String transactionUuid) throws IOException {
        String key = "";
        String value = "";
        String keyType = "";
        String valueType = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "k":
                    key = reader.nextString();
                    break;
                case "v":
                    value = reader.nextString();
                    break;
                case "kt":
                    keyType = reader.nextString();
                    break;
                case "vt":
                    valueType = reader.nextString();
                    break;
                default:
                    Log.d("Variable-SDK", "skip product attribute: " + name);
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new ProductKeyValue(key, value, keyType, valueType, isFilter);
    }

    /**
     * Plain attributes are not marked as filters. parseFilters builds the same entries with
     * isFilter set to true.
     */
    private static RealmList<ProductKeyValue> parseAttributes(JsonReader reader) throws IOException {
        // Each element must be a key-value object, since parseKeyValue calls beginObject; an empty
        // array yields an empty list.
        RealmList<ProductKeyValue> realmList = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            realmList.add(parseKeyValue(reader, false, null));
        }
        reader.endArray();
        return realmList;
    }

    private static RealmList<ProductKeyValue> parseFilters(JsonReader reader, String transactionUuid) throws IOException {
        RealmList<ProductKeyValue> realmList = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            realmList.add(parseKeyValue(reader, true, transactionUuid));
        }
        reader.endArray();
        return realmList;
    }

    /**
     * Builds one record per element of an mcs array and copies the parent's product uuid and index
     * into each, so measured colors stay grouped with the composition entry they belong to. The
     * parent must already have its uuid and index set, which parseComposition does before it reads
     * the object's fields.
     */
    private static Collection<? extends BatchedLabRecord> parseMeasuredColors(JsonReader reader, BatchedLabRecord parent) throws IOException {
        List<BatchedLabRecord> deviceBatchedLabRecords = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            BatchedLabRecord deviceBatchedLabRecord = new BatchedLabRecord();

            deviceBatchedLabRecord.setProductUuid(parent.getProductUuid());
            deviceBatchedLabRecord.setIndex(parent.getIndex());

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "hex":
                        deviceBatchedLabRecord.setHex(reader.nextString());
                        break;
                    case "batch":
                        deviceBatchedLabRecord.setBatch(reader.nextString());
                        break;
                    // Parse lab record.
                    case "lab":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            switch (n) {
                                // The plain and d50 spellings write the same field, so if an
                                // object holds both, whichever comes later overwrites the other.
                                case "L":
                                case "d50L":
                                    deviceBatchedLabRecord.setLabL((float) reader.nextDouble());
                                    break;
                                case "a":
                                case "d50a":
                                    deviceBatchedLabRecord.setLabA((float) reader.nextDouble());
                                    break;
                                case "b":
                                case "d50b":
                                    deviceBatchedLabRecord.setLabB((float) reader.nextDouble());
                                    break;
                                default:
                                    Log.d("Variable-SDK", "measured color lab attribute: " + n);
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        break;
                    default:
                        Log.d("Variable-SDK", "skip measured color attribute: " + name);
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            deviceBatchedLabRecords.add(deviceBatchedLabRecord);
        }
        reader.endArray();
        return deviceBatchedLabRecords;
    }

    /**
     * Writes the sort fields straight onto the product instead of returning a value. vendorOrder
     * is read as a double, while brightness, hue and saturation are read with nextInt, so their
     * JSON values must be whole numbers.
     */
    private static void parseSorts(JsonReader reader, OfflineProduct product) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "name":
                    product.realmSet$name(reader.nextString());
                    break;
                case "code":
                    product.realmSet$code(reader.nextString());
                    break;
                case "vendorOrder":
                    product.realmSet$vendorOrder(reader.nextDouble());
                    break;
                case "brightness":
                    product.realmSet$brightness(reader.nextInt());
                    break;
                case "hue":
                    product.realmSet$hue(reader.nextInt());
                    break;
                case "saturation":
                    product.realmSet$saturation(reader.nextInt());
                    break;
                default:
                    Log.d("Variable-SDK", "skip sorts attribute: " + name);
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    /**
     * Matches case-insensitively, so "Inspirations" and "INSPIRATIONS" both count; only the value
     * is checked, not the key.
     */
    private static boolean isInspirationAttribute(ProductKeyValue keyValue) {
        return keyValue.getValue().equalsIgnoreCase("inspirations");
    }

    /**
     * Fields are handled in whatever order they arrive. A name that appears twice overwrites the
     * earlier result, except for the inspiration flag, which only moves from false to true.
     */
    public static OfflineProduct parseSearchRoot(JsonReader reader) throws IOException {
        OfflineProduct offlineProduct = new OfflineProduct();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "uuid":
                    offlineProduct.realmSet$uuid(reader.nextString());
                    break;
                case "imgs":
                    offlineProduct.realmSet$images(parseImages(reader));
                    break;
                case "sorts":
                    parseSorts(reader, offlineProduct);
                    break;
                case "colors":
                    // getUUID is read at the moment the colors key is reached, so the composition
                    // records carry whatever it returns then; uuid is only stored when its own key
                    // is read.
                    offlineProduct.realmSet$colors(parseComposition(reader, offlineProduct.getUUID()));
                    break;
                case "filters":
                    offlineProduct.realmSet$filters(parseFilters(reader, offlineProduct.getUUID()));
                    // The guard keeps a true result from filters or attributes from being reset by
                    // the other list. For example, filters holding the value "inspirations" set
                    // the flag, and a later product_attributes list without it leaves the flag
                    // true.
                    if (!offlineProduct.realmGet$isInspiration()) {
                        offlineProduct.realmSet$isInspiration(StreamSupport.stream(offlineProduct.getFilterAttributes()).anyMatch(keyValue -> isInspirationAttribute(keyValue)));
                    }
                    break;
                case "product_attributes":
                    offlineProduct.realmSet$attributes(parseAttributes(reader));
                    if (!offlineProduct.realmGet$isInspiration()) {
                        offlineProduct.realmSet$isInspiration(StreamSupport.stream(offlineProduct.getAttributes()).anyMatch(keyValue -> isInspirationFilter(keyValue)));
                    }
                    break;
                case "hex":
                    offlineProduct.realmSet$hex(reader.nextString());
                    break;
                default:
                    Log.d("Variable-SDK", "skip root attribute: " + name);
                    reader.skipValue();
            }
        }
        reader.endObject();
        return offlineProduct;
    }

    /**
     * Returns a flat list in which each composition entry is followed by its own measured colors.
     * For example, colors [A with two mcs, B] gives A(index 0), m(0), m(0), B(1). The index counts
     * composition entries only.
     */
    private static RealmList<BatchedLabRecord> parseComposition(JsonReader reader, String parent) throws IOException {
        reader.beginArray();
        RealmList<BatchedLabRecord> realmList = new RealmList<>();
        int i = 0;
        while (reader.hasNext()) {
            BatchedLabRecord batchedLabRecord = new BatchedLabRecord();
            // The record is added before its fields are parsed so that it comes before the
            // measured colors that mcs appends after it.
            realmList.add(batchedLabRecord);

            // Assign defaults.
            batchedLabRecord.setBatch("adjusted");
            batchedLabRecord.setProductUuid(parent);
            batchedLabRecord.setIndex(i++);

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    // Parse name string.
                    case "name":
                        batchedLabRecord.setName(reader.nextString());
                        break;
                    case "hex":
                        batchedLabRecord.setHex(reader.nextString());
                        break;
                    case "comp":
                        batchedLabRecord.setPercentageMakeup((float) reader.nextDouble());
                        break;
                    // Parse lab record.
                    case "lab":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            switch (n) {
                                case "L":
                                case "d50L":
                                    batchedLabRecord.setLabL((float) reader.nextDouble());
                                    break;
                                case "a":
                                case "d50a":
                                    batchedLabRecord.setLabA((float) reader.nextDouble());
                                    break;
                                case "b":
                                case "d50b":
                                    batchedLabRecord.setLabB((float) reader.nextDouble());
                                    break;
                                default:
                                    Log.d("Variable-SDK", "skip composition item adjusted_lab attribute: " + n);
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        break;
                    case "mcs":
                        realmList.addAll(parseMeasuredColors(reader, batchedLabRecord));
                        break;
                    default:
                        Log.d("Variable-SDK", "skip composition item attribute: " + name);
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }
        reader.endArray();
        return realmList;
    }

    private static boolean isInspirationFilter(ProductKeyValue keyValue) {
        return keyValue.getValue().equalsIgnoreCase("inspirations");
    }

    /**
     * Each object may hold several name-to-string pairs, and each pair becomes its own
     * ProductImage. For example, [{"small":"x","large":"y"}] gives two images. The values must be
     * strings.
     */
    private static RealmList<ProductImage> parseImages(JsonReader reader) throws IOException {
        RealmList<ProductImage> images = new RealmList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                ProductImage productImage = new ProductImage(reader.nextName(), reader.nextString());
                images.add(productImage);
            }
            reader.endObject();
        }
        reader.endArray();
        return images;
    }
}
