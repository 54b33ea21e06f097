/*
 * Realm-stored image entry under the schema name VRLMProductImage, holding a required key and
 * value. The public no-argument constructor is the one Realm needs. Setters are package-private,
 * so only this package can change an entry.
 */
package com.welnemex.product;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass(name="VRLMProductImage")
public class ProductImage extends RealmObject {
    @Required
    String key;
    @Required
    String value;

    public ProductImage() {
    }

    public ProductImage(String key, String value) {
        setKey(key);
        setValue(value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    void setKey(String key) {
        this.key = key;
    }

    void setValue(String value) {
        this.value = value;
    }


}
