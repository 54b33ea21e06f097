/*
 * Realm-stored product attribute or filter, built from a JSON object with members k, v, kt and vt
 * plus a filter flag. The constructor derives a composite key that serves as the Realm primary key
 * and as the basis of equals and hashCode. toMap writes the four values back under their JSON
 * names. Field names differ from the JSON ones: key holds k, val holds v, keyType holds kt and
 * valTranslated holds vt.
 */
package com.welnemex.product;

import com.google.gson.JsonElement;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@RealmClass(name="VRLMProductKV")
public class ProductKeyValue extends RealmObject implements ProductAttribute {

    /**
     * Realm requires a public no-argument constructor.
     */
    public ProductKeyValue() {

    }

    public ProductKeyValue(JsonElement productKeyVal, boolean isFilter) {
        // All four members must be present. A missing one makes get return null, and getAsString
        // then throws.
        this(
            productKeyVal.getAsJsonObject().get("k").getAsString(),
            productKeyVal.getAsJsonObject().get("v").getAsString(),
            productKeyVal.getAsJsonObject().get("kt").getAsString(),
            productKeyVal.getAsJsonObject().get("vt").getAsString(),
            isFilter
        );
    }

    public ProductKeyValue(String attributeKey, String value, String keyType, String valueType, boolean isFilter) {
        setAttributeKey(attributeKey);
        setValue(value);
        setKeyType(keyType);
        setValueType(valueType);
        setFilter(isFilter);
        // "f" marks a filter, "a" a plain product attribute
        setCompositeKey(String.format("%s$$%s$$%s",attributeKey, value, isFilter ? "f" :"a"));
    }

    @PrimaryKey@Required
    private String compositeKey;

    @Index@Required
    private String key;

    @Required
    private String keyType;

    @Required
    private String valTranslated;

    @Index@Required
    private String val;

    private boolean filter;
    public String getAttributeKey() {
        return key;
    }

    void setAttributeKey(String attributeKey) {
        this.key = attributeKey;
    }

    void setFilter(boolean filter) {
        this.filter = filter;
    }


    String getCompositeKey() {
        return compositeKey;
    }

    void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    String getValueType() {
        return valTranslated;
    }

    void setCompositeKey(String compositeKey) {
        this.compositeKey = compositeKey;
    }

    String getKeyType() {
        return keyType;
    }

    void setValue(String value) {
        this.val = value;
    }

    String getRawValue() {
        return this.val;
    }

    void setValueType(String valueType) {
        this.valTranslated = valueType;
    }

    boolean getFilter() {
        return this.filter;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows the composite key, which keeps it consistent with hashCode.
        return (obj instanceof ProductKeyValue) && Objects.equals(((ProductKeyValue) obj).getCompositeKey(), this.getCompositeKey());
    }

    @Override
    public String getKey() {
        return this.getAttributeKey();
    }

    /**
     * The translated key and value are the stored kt and vt members; they are not derived from key
     * or value.
     */
    @Override
    public String getTranslatedKey() {
        return this.getKeyType();
    }

    @Override
    public String getTranslatedValue() {
        return this.getValueType();
    }

    @Override
    public String getValue() {
        return this.getRawValue();
    }

    @Override
    public int hashCode() {
        return this.getCompositeKey().hashCode();
    }

    @Override
    public boolean isFilterAttribute() {
        return this.getFilter();
    }

    /**
     * Emits the same k, v, kt and vt names the JSON constructor reads, but not the filter flag.
     * JsonProduct records that flag by choosing which list the map goes into.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("k", this.getAttributeKey());
        map.put("v", this.getRawValue());
        map.put("vt", this.getValueType());
        map.put("kt", this.getKeyType());
        return map;

    }
}
