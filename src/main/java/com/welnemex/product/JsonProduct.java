/*
 * Builds an in-memory product from a Gson JSON object and writes it back out as a map of the same
 * shape. The constructor reads uuid and hex and splits attribute entries into filters and plain
 * attributes. It copies sort values and turns each "colors" entry into a batched color, routing
 * any measurement that holds a spectrum to a separate spectral list. Images are flattened into
 * "key|value" strings. toMap rebuilds filters, attributes, sorts and images and delegates colors
 * to ProductExporter.
 */
package com.welnemex.product;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.search.BatchedLabRecord;
import com.welnemex.util.export.ProductExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonProduct implements Product {
    // each entry is stored as "key|value"
    private final List<String> images = new ArrayList<>();

    private final List<ProductKeyValue> productAttributes;
    private final List<ProductKeyValue> filters;
    private final List<ProductColor> productColors = new ArrayList<>();
    private final List<SpectralProductColor> spectralColors = new ArrayList<>();
    private final String uuid;
    private final String hex;
    private int hue;
    private int saturation;
    private int brightness;
    private double vendorOrder;
    private String name;
    private String code;
    /**
     * The input must hold uuid, hex and a sorts object. Gson returns null for a missing member, so
     * reading any of these fails with a NullPointerException. Every other section is optional and
     * simply leaves its list empty.
     */
    JsonProduct(JsonObject json) {
        this.uuid = json.get("uuid").getAsString();

        this.hex = json.get("hex").getAsString();

        filters = new ArrayList<>();

        if (json.has("filters")) {
            JsonArray filterArray = json.getAsJsonArray("filters");
            for (JsonElement o : filterArray) {
                JsonObject jsonObject = o.getAsJsonObject();
                // The flag passed here is what later lets toMap split the merged list from
                // getAttributes back into "filters" and "product_attributes".
                ProductKeyValue filter = new ProductKeyValue(jsonObject, true);
                this.filters.add(filter);
            }
        }

        productAttributes = new ArrayList<>();

        if(json.has("product_attributes")) {
            JsonArray attributeArray = json.getAsJsonArray("product_attributes");
            for (JsonElement o : attributeArray) {
                JsonObject jsonObject = o.getAsJsonObject();
                ProductKeyValue productAttribute = new ProductKeyValue(jsonObject, false);
                this.productAttributes.add(productAttribute);
            }
        }

        JsonObject sorts = json.getAsJsonObject("sorts");

        // Sort values absent from the input keep the field defaults: 0 for numbers and null for
        // name and code. toMap writes those defaults back out.
        if(sorts.has("hue")){
            this.hue= sorts.get("hue").getAsInt();
        }

        if(sorts.has("saturation")){
            this.saturation= sorts.get("saturation").getAsInt();
        }

        if(sorts.has("brightness")){
            this.brightness= sorts.get("brightness").getAsInt();
        }

        if(sorts.has("name")){
            this.name = sorts.get("name").getAsString();
        }

        if(sorts.has("code")){
            this.code = sorts.get("code").getAsString();
        }

        if(sorts.has("vendor_order")){
            this.vendorOrder = sorts.get("vendor_order").getAsDouble();
        }

        // position is the zero-based order of the entry within "colors". It is given to both the
        // batched color and every spectral color built from that entry, which is what ties the two
        // lists together.
        int position = 0;
        if (json.has("colors")) {
            JsonArray colorBatches = json.getAsJsonArray("colors");
            for (JsonElement colorObj : colorBatches) {
                JsonObject color = colorObj.getAsJsonObject();
                BatchedLabRecord productColor = new BatchedLabRecord(this.uuid, position, color);
                List<BatchedLabRecord> batches = new ArrayList<>();
                if (color.has("mcs")) {
                    for (JsonElement measuredObj : color.getAsJsonArray("mcs")) {
                        JsonObject measured = measuredObj.getAsJsonObject();
                        // A measurement with a spectrum goes only to spectralColors, and every
                        // other one becomes a batch of the current color. For example, an "mcs"
                        // holding one spectral and two plain measurements yields one SpectrumColor
                        // and a batch list of two.
                        if (measured.has("spectrum")) {
                            spectralColors.add(new SpectrumColor(this.uuid, position, measured));
                        } else {
                            BatchedLabRecord batch = new BatchedLabRecord(this.uuid, position, color, measuredObj.getAsJsonObject());
                            batches.add(batch);
                        }
                    }
                }

                // Set even when "mcs" is absent, in which case the list is empty.
                productColor.setCachedBatchedColors(batches);

                productColors.add(productColor);
                position++;
            }
        }

        if (json.has("imgs") && json.get("imgs").isJsonArray()) {
            JsonArray imgs = json.getAsJsonArray("imgs");
            // Each image object may hold several keys, and each key becomes its own entry. So
            // {"thumb":"a.png","full":"b.png"} gives two entries and comes back from toMap as two
            // one-entry maps.
            for (JsonElement imgObj : imgs) {
                JsonObject img = imgObj.getAsJsonObject();
                for (String imageKey : img.keySet()) {
                    String imageValue = img.get(imageKey).getAsString();
                    this.images.add(imageKey+"|"+imageValue);
                }
            }
        }
    }

    /**
     * Parses the string with Gson, then applies the same rules as the object constructor.
     */
    JsonProduct(String jsonProduct) {
        this(new Gson().fromJson(jsonProduct, JsonObject.class));
    }

    @Override
    public List<ProductAttribute> getAttributes() {

        // Plain attributes come first, then filters, in a new list on each call. toMap splits them
        // by isFilterAttribute, not by this order.
        List<ProductAttribute> allAttributes = new ArrayList<>(this.productAttributes);
        allAttributes.addAll(this.filters);
        return allAttributes;
    }

    @Override
    public List<String> getImages() {
        List<String> images = new ArrayList<>();
        for(String key : this.images){
            // Keeps only the text after the first bar, so "thumb|a.png" yields "a.png" and the
            // keys are dropped.
            images.add( key.substring(key.indexOf('|') + 1) );
        }
        return images;
    }

    @Override
    public List<ProductColor> getProductColors() {
        // Returns the field itself, not a copy, so changes made by callers show up in the product.
        // internalProductColors returns this same list.
        return this.productColors;
    }


    @Override
    public List<SpectralProductColor> getSpectralColors() {
        return this.spectralColors;
    }

    @Override
    public String getUUID() {
        return this.uuid;
    }

    @Override
    public List<ProductColor> internalProductColors() {
        return this.productColors;
    }

    @Override
    public int toColor() {
        // Color.parseColor throws IllegalArgumentException if hex is not in a form it accepts,
        // such as "#RRGGBB".
        return Color.parseColor(toHex());
    }

    @Override
    public String toHex() {
        return this.hex;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        List<Map<String, Object>> productAttr = new ArrayList<>();
        List<Map<String, Object>> filtersAttr = new ArrayList<>();
        List<Map<String, String>> productImages = new ArrayList<>();

        map.put("uuid", this.uuid);
        map.put("hex", this.hex);

        map.put("colors", ProductExporter.toExportMaps(this));

        map.put("product_attributes", productAttr);
        map.put("filters", filtersAttr);

        List<ProductAttribute> allAttributes = this.getAttributes();
        for(ProductAttribute attribute : allAttributes){
            boolean isFilter = attribute.isFilterAttribute();

            Map<String, Object> attributeMap = attribute.toMap();

            if(isFilter){
                filtersAttr.add(attributeMap);
            }else {
                productAttr.add(attributeMap);
            }
        }


        // Sorts is put in as a Gson JsonObject rather than a Map like the other sections, and it
        // always carries all six keys whether or not they were read in.
        JsonObject sorts = new JsonObject();
        sorts.addProperty("vendor_order", this.vendorOrder);
        sorts.addProperty("hue", this.hue);
        sorts.addProperty("saturation", this.saturation);
        sorts.addProperty("brightness", this.brightness);
        sorts.addProperty("name", this.name);
        sorts.addProperty("code", this.code);

        map.put("sorts", sorts);

        map.put("imgs", productImages);

        if(this.images != null){
            for(String image : this.images){
                // Splits the stored "key|value" at its first bar back into a one-entry map, matching
                // the shape that was read in; the value may be empty or hold bars of its own.
                String[] pieces = image.split("\\|", 2);
                Map<String, String> pair = new HashMap<>();
                pair.put(pieces[0], pieces[1]);
                productImages.add(pair);
            }
        }

        return map;
    }
}
