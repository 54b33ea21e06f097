/*
 * Stores one product in a Realm database so search can run offline, with indexed sort columns
 * (hue, saturation, brightness, name, code), a vendor order, and lists of color records, images,
 * filters, attributes and spectral colors. The JSON constructor fills it from a server product
 * object plus lists the caller has already built, and toMap writes back the same top-level keys
 * ("uuid", "hex", "sorts", "imgs"), so the two mirror each other. Every read and write goes
 * through the realmGet$/realmSet$ accessors rather than the fields, so a managed Realm proxy can
 * route them to the database.
 */
package com.welnemex.search;

import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.RGB;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.product.ProductImage;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SpectrumColor;
import com.welnemex.util.export.ProductExporter;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Realm stores the class under this table name, not the Java class name, so renaming the class
 * leaves the stored schema unchanged.
 */
@RealmClass(name = "VRLMOfflineProduct")
public class OfflineProduct extends RealmObject implements
        Product,
        n {

    @PrimaryKey
    @Required
    String uuid;

    @Required
    String hex;

    /**
     * Neither constructor sets this flag, so it stays false until realmSet$isInspiration is
     * called.
     */
    @Index
    public boolean isInspiration;

    /**
     * These three come from the "sorts" object and stay 0 when it lacks the key; they are indexed
     * for sort and filter queries.
     */
    @Index
    int hue;
    @Index
    int saturation;
    @Index
    int brightness;

    /**
     * The constructor sets name and code only when "sorts" holds them, so they are otherwise left
     * at null.
     */
    @Index
    @Required
    String name;
    @Index
    @Required
    String code;

    /**
     * Set from sorts.vendorOrder, and 0.0 when that key is absent.
     */
    double vendorOrder;

    /**
     * Holds records for every batch; getProductColors keeps only the "adjusted" ones, while
     * internalProductColors returns them all.
     */
    RealmList<BatchedLabRecord> colors;

    RealmList<ProductImage> images;

    RealmList<ProductKeyValue> filters;

    RealmList<ProductKeyValue> attributes;

    /**
     * The JSON constructor never fills this list, so it is null until realmSet$spectralColors is
     * called.
     */
    RealmList<SpectrumColor> spectralColors;

    /**
     * Realm needs a public no-argument constructor to create instances when it reads from the
     * database.
     */
    public OfflineProduct() {
        super();
    }

    /**
     * The json must hold "uuid", "hex" and a "sorts" object; if any is missing, Gson's get returns
     * null and the next call throws NullPointerException. The three lists are stored as given, not
     * copied.
     */
    public OfflineProduct(JsonObject json, RealmList<BatchedLabRecord> productColors, RealmList<ProductKeyValue> attributes, RealmList<ProductKeyValue> filterAttributes) {
        super();

        realmSet$filters(filterAttributes);

        realmSet$uuid(json.get("uuid").getAsString());
        realmSet$hex(json.get("hex").getAsString());

        // Without "imgs", images stays null, which getImages and toMap both allow for.
        if(json.has("imgs")){

            realmSet$images(new RealmList<ProductImage>());

            for(JsonElement image : json.getAsJsonArray("imgs")) {

                // Each key/value pair of each array element becomes one ProductImage, so an
                // element {"a":"x.png","b":"y.png"} adds two images.
                for(String s : image.getAsJsonObject().keySet()) {

                    realmGet$images().add(new ProductImage(s, image.getAsJsonObject().get(s).getAsString()));
                }
            }
        }

        // Each sort key is optional: a missing numeric key leaves 0 and a missing text key leaves
        // null.
        JsonObject sorts = json.getAsJsonObject("sorts");

        if (sorts.has("hue")) {
            realmSet$hue(sorts.get("hue").getAsInt());
        }
        if (sorts.has("saturation")) {
            realmSet$saturation(sorts.get("saturation").getAsInt());
        }
        if (sorts.has("brightness")) {
            realmSet$brightness(sorts.get("brightness").getAsInt());
        }
        if (sorts.has("name")) {
            realmSet$name(sorts.get("name").getAsString());
        }
        if (sorts.has("code")) {
            realmSet$code(sorts.get("code").getAsString());
        }
        if (sorts.has("vendorOrder")) {
            realmSet$vendorOrder(sorts.get("vendorOrder").getAsDouble());
        }

        realmSet$colors(productColors);
        realmSet$attributes(attributes);
    }

    /**
     * Parses the stored hex to a packed color, converts it through RGB to Lab, then adapts the
     * result to the given illuminant; a hex that toColor cannot parse makes it throw.
     */
    public LabColor toLabColor(Illuminants illuminants) {
        return new RGB(toColor()).toLAB().toLab(illuminants);
    }

    public RealmList<ProductKeyValue> getFilterAttributes() {
        return this.realmGet$filters();
    }

    // Field accessors required by Realm's generated proxy interface.
    @Override
    public void realmSet$vendorOrder(double vendorOrder) {
        this.vendorOrder = vendorOrder;
    }

    @Override
    public void realmSet$brightness(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public void realmSet$spectralColors(RealmList realmList) {
        this.spectralColors = realmList;
    }

    @Override
    public void realmSet$isInspiration(boolean featured) {
        this.isInspiration = featured;
    }

    @Override
    public void realmSet$saturation(int saturation) {
        this.saturation = saturation;
    }

    @Override
    public void realmSet$images(RealmList realmList) {
        this.images = realmList;
    }

    @Override
    public String realmGet$hex() {
        return hex;
    }

    @Override
    public void realmSet$hue(int hue) {
        this.hue = hue;
    }

    @Override
    public void realmSet$colors(RealmList realmList) {
        this.colors = realmList;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$name() {
        return this.name;
    }

    @Override
    public void realmSet$attributes(RealmList realmList) {
        this.attributes = realmList;
    }

    @Override
    public void realmSet$hex(String hex) {
        this.hex = hex;
    }

    @Override
    public RealmList realmGet$filters() {
        return filters;
    }

    @Override
    public void realmSet$filters(RealmList realmList) {
        this.filters = realmList;
    }

    @Override
    public void realmSet$code(String value) {
        code = value;
    }

    @Override
    public int realmGet$saturation() {
        return this.saturation;
    }

    @Override
    public void realmSet$uuid(String value) {
        this.uuid = value;
    }

    @Override
    public RealmList realmGet$spectralColors() {
        return this.spectralColors;
    }

    /**
     * Returns the stored list itself, not a copy, so it is null when the constructor received
     * null.
     */
    @Override
    public List<ProductKeyValue> getAttributes() {
        return realmGet$attributes();
    }

    @Override
    public List<String> getImages() {

        List<String> result = new ArrayList<>();
        // Only image values are returned; the keys are dropped. With no images, the list is empty.
        if (realmGet$images() != null) {
            for (ProductImage image : (RealmList<ProductImage>) realmGet$images()) {
                result.add(image.getValue());
            }
        }

        return result;
    }

    @Override
    public List<BatchedLabRecord> getProductColors() {

        // ONLY RETURN ADJUSTED.
        List<BatchedLabRecord> result = new ArrayList<>();
        for (BatchedLabRecord color : (RealmList<BatchedLabRecord>) realmGet$colors()) {
            // The batch name is compared case-sensitively, so "Adjusted" would not match.
            if (color.getBatch().equals("adjusted")) {
                result.add(color);
            }
        }

        return result;
    }

    @Override
    public List<SpectrumColor> getSpectralColors() {
        return realmGet$spectralColors();
    }

    @Override
    public String getUUID() {
        return realmGet$uuid();
    }

    @Override
    public boolean realmGet$isInspiration() {
        return this.isInspiration;
    }

    @Override
    public RealmList realmGet$colors() {
        return this.colors;
    }

    /**
     * Copies every color record regardless of batch into a new list, so changes to the result do
     * not touch the stored list.
     */
    @Override
    public List<ProductColor> internalProductColors() {
        return new ArrayList<>(realmGet$colors());
    }

    @Override
    public int realmGet$hue() {
        return this.hue;
    }

    @Override
    public String realmGet$code() {
        return this.code;
    }

    @Override
    public String realmGet$uuid() {
        return this.uuid;
    }

    @Override
    public RealmList realmGet$images() {
        return this.images;
    }

    @Override
    public double realmGet$vendorOrder() {
        return this.vendorOrder;
    }

    @Override
    public int realmGet$brightness() {
        return this.brightness;
    }

    @Override
    public RealmList realmGet$attributes() {
        return this.attributes;
    }

    /**
     * Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for text it cannot parse.
     */
    @Override
    public int toColor() {
        return Color.parseColor(realmGet$hex());
    }

    @Override
    public String toHex() {
        return realmGet$hex();
    }

    /**
     * The "filters" key is built from the attribute list split by isFilterAttribute, not from the
     * stored filters field, so an attribute lands in exactly one of the two lists.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> filters = new ArrayList<>();
        List<Map<String, Object>> productAttributes = new ArrayList<>();
        List<Map<String, Object>> productColors = new ArrayList<>();
        List<Map<String, String>> productImages = new ArrayList<>();
        result.put("uuid", realmGet$uuid());
        result.put("hex", realmGet$hex());
        // The lists go into the map before they are filled; this works because the map holds the
        // same list objects that the loop then adds to.
        result.put("product_attributes", productAttributes);
        result.put("filters", filters);
        for (ProductAttribute pa : this.getAttributes()) {
            boolean isFilterAttribute = pa.isFilterAttribute();
            Map<String, Object> productAttributeMap = pa.toMap();
            if (isFilterAttribute) {
                filters.add(productAttributeMap);
            } else {
                productAttributes.add(productAttributeMap);
            }
        }
        // The sorts are written as a Gson JsonObject, not a map; all six keys are always present,
        // and a null name or code becomes a JSON null.
        JsonObject sorts = new JsonObject();
        sorts.addProperty("vendorOrder", realmGet$vendorOrder());
        sorts.addProperty("hue", realmGet$hue());
        sorts.addProperty("saturation", realmGet$saturation());
        sorts.addProperty("brightness", realmGet$brightness());
        sorts.addProperty("name", realmGet$name());
        sorts.addProperty("code", realmGet$code());
        result.put("sorts", sorts);
        result.put("colors", ProductExporter.toExportMaps(this));
        result.put("imgs", productImages);
        if (realmGet$images() != null) {
            // Each image becomes its own single-entry map, so two images give [{k1:v1},{k2:v2}],
            // the shape the constructor reads back into the same two images.
            for (ProductImage productImage : (RealmList<ProductImage>) realmGet$images()) {
                HashMap<String, String> productImageMap = new HashMap<>();
                productImageMap.put(productImage.getKey(), productImage.getValue());
                productImages.add(productImageMap);
            }
        }
        return result;
    }
}
