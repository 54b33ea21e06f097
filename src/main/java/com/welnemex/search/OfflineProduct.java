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
 * Realm stores this under the table name VRLMOfflineProduct, so renaming the Java class keeps
 * existing data readable, while changing this name or the persisted fields needs a schema
 * migration.
 */
@RealmClass(name = "VRLMOfflineProduct")
public class OfflineProduct extends RealmObject implements
        Product,
        n {

    /**
     * Realm keeps one object per uuid, and the uuid may not be null.
     */
    @PrimaryKey
    @Required
    String uuid;

    @Required
    String hex;

    @Index
    public boolean isInspiration;

    @Index
    int hue;
    @Index
    int saturation;
    @Index
    int brightness;

    @Index
    @Required
    String name;
    @Index
    @Required
    String code;

    double vendorOrder;

    RealmList<BatchedLabRecord> colors;

    RealmList<ProductImage> images;

    RealmList<ProductKeyValue> filters;

    RealmList<ProductKeyValue> attributes;

    RealmList<SpectrumColor> spectralColors;

    public OfflineProduct() {
        super();
    }

    /**
     * Builds an unmanaged object from one product JSON entry. uuid, hex and the sorts object must
     * be present, or a NullPointerException is thrown; every key inside sorts is optional, and an
     * absent one leaves its field at the default.
     */
    public OfflineProduct(JsonObject json, RealmList<BatchedLabRecord> productColors, RealmList<ProductKeyValue> attributes, RealmList<ProductKeyValue> filterAttributes) {
        super();

        e(filterAttributes);

        f(json.get("uuid").getAsString());
        d(json.get("hex").getAsString());

        // Each element of imgs is an object whose every entry becomes one ProductImage, so
        // [{"a":"x.jpg","b":"y.jpg"}] yields two images. Without imgs the list stays null.
        if(json.has("imgs")){

            b(new RealmList<ProductImage>());

            for(JsonElement image : json.getAsJsonArray("imgs")) {

                for(String s : image.getAsJsonObject().keySet()) {

                    m().add(new ProductImage(s, image.getAsJsonObject().get(s).getAsString()));
                }
            }
        }

        JsonObject sorts = json.getAsJsonObject("sorts");

        // The overload is picked by argument type: getAsInt makes c set hue and getAsString makes
        // c set name, so changing a getter call changes which field is written.
        if (sorts.has("hue")) {
            c(sorts.get("hue").getAsInt());
        }
        if (sorts.has("saturation")) {
            b(sorts.get("saturation").getAsInt());
        }
        if (sorts.has("brightness")) {
            a(sorts.get("brightness").getAsInt());
        }
        if (sorts.has("name")) {
            c(sorts.get("name").getAsString());
        }
        if (sorts.has("code")) {
            e(sorts.get("code").getAsString());
        }
        if (sorts.has("vendorOrder")) {
            a(sorts.get("vendorOrder").getAsDouble());
        }

        c(productColors);
        d(attributes);
    }

    /**
     * Derived from the stored hex, not from the measured product colors.
     */
    public LabColor toLabColor(Illuminants illuminants) {
        return new RGB(toColor()).toLAB().toLab(illuminants);
    }

    public RealmList<ProductKeyValue> getFilterAttributes() {
        return this.e();
    }

    // Field accessors required by Realm's generated proxy interface.
    @Override
    public void a(double vendorOrder) {
        this.vendorOrder = vendorOrder;
    }

    @Override
    public void a(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public void a(RealmList realmList) {
        this.spectralColors = realmList;
    }

    @Override
    public void a(boolean featured) {
        this.isInspiration = featured;
    }

    @Override
    public void b(int saturation) {
        this.saturation = saturation;
    }

    @Override
    public void b(RealmList realmList) {
        this.images = realmList;
    }

    @Override
    public String c() {
        return hex;
    }

    @Override
    public void c(int hue) {
        this.hue = hue;
    }

    @Override
    public void c(RealmList realmList) {
        this.colors = realmList;
    }

    @Override
    public void c(String name) {
        this.name = name;
    }

    @Override
    public String d() {
        return this.name;
    }

    @Override
    public void d(RealmList realmList) {
        this.attributes = realmList;
    }

    @Override
    public void d(String hex) {
        this.hex = hex;
    }

    @Override
    public RealmList e() {
        return filters;
    }

    @Override
    public void e(RealmList realmList) {
        this.filters = realmList;
    }

    @Override
    public void e(String value) {
        code = value;
    }

    @Override
    public int f() {
        return this.saturation;
    }

    @Override
    public void f(String value) {
        this.uuid = value;
    }

    @Override
    public RealmList g() {
        return this.spectralColors;
    }

    @Override
    public List<ProductKeyValue> getAttributes() {
        return p();
    }

    @Override
    public List<String> getImages() {

        List<String> result = new ArrayList<>();
        // Only image values are returned; the keys are dropped. With no images, the list is empty.
        if (m() != null) {
            for (ProductImage image : (RealmList<ProductImage>) m()) {
                result.add(image.getValue());
            }
        }

        return result;
    }

    @Override
    public List<BatchedLabRecord> getProductColors() {

        // ONLY RETURN ADJUSTED.
        List<BatchedLabRecord> result = new ArrayList<>();
        // Records from any other batch stay in productColors and are still reachable through
        // internalProductColors.
        for (BatchedLabRecord color : (RealmList<BatchedLabRecord>) i()) {
            if (color.getBatch().equals("adjusted")) {
                result.add(color);
            }
        }

        return result;
    }

    @Override
    public List<SpectrumColor> getSpectralColors() {
        return g();
    }

    @Override
    public String getUUID() {
        return l();
    }

    @Override
    public boolean h() {
        return this.isInspiration;
    }

    @Override
    public RealmList i() {
        return this.colors;
    }

    @Override
    public List<ProductColor> internalProductColors() {
        // A new list holding every batch, so changing it does not touch the Realm list.
        return new ArrayList<>(i());
    }

    @Override
    public int j() {
        return this.hue;
    }

    @Override
    public String k() {
        return this.code;
    }

    @Override
    public String l() {
        return this.uuid;
    }

    @Override
    public RealmList m() {
        return this.images;
    }

    @Override
    public double n() {
        return this.vendorOrder;
    }

    @Override
    public int o() {
        return this.brightness;
    }

    @Override
    public RealmList p() {
        return this.attributes;
    }

    @Override
    public int toColor() {
        // Color.parseColor throws IllegalArgumentException when hex is not a form it accepts, such
        // as "#RRGGBB".
        return Color.parseColor(c());
    }

    @Override
    public String toHex() {
        return c();
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> filters = new ArrayList<>();
        List<Map<String, Object>> productAttributes = new ArrayList<>();
        List<Map<String, Object>> productColors = new ArrayList<>();
        List<Map<String, String>> productImages = new ArrayList<>();
        result.put("uuid", l());
        result.put("hex", c());
        result.put("product_attributes", productAttributes);
        result.put("filters", filters);
        // Both lists are filled from attributes alone, split on isFilterAttribute; the separate
        // filterAttributes list is not written out.
        for (ProductAttribute pa : this.getAttributes()) {
            boolean isFilterAttribute = pa.isFilterAttribute();
            Map<String, Object> productAttributeMap = pa.toMap();
            if (isFilterAttribute) {
                filters.add(productAttributeMap);
            } else {
                productAttributes.add(productAttributeMap);
            }
        }
        // sorts stays a Gson JsonObject inside the plain map, matching the object the constructor
        // reads.
        JsonObject sorts = new JsonObject();
        sorts.addProperty("vendorOrder", n());
        sorts.addProperty("hue", j());
        sorts.addProperty("saturation", f());
        sorts.addProperty("brightness", o());
        sorts.addProperty("name", d());
        sorts.addProperty("code", k());
        result.put("sorts", sorts);
        result.put("colors", ProductExporter.toExportMaps(this));
        result.put("imgs", productImages);
        // Each image becomes its own single-entry map, the form the constructor reads back; with
        // no images, imgs is an empty list.
        if (m() != null) {
            for (ProductImage productImage : (RealmList<ProductImage>) m()) {
                HashMap<String, String> productImageMap = new HashMap<>();
                productImageMap.put(productImage.getKey(), productImage.getValue());
                productImages.add(productImageMap);
            }
        }
        return result;
    }
}
