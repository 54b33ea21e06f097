// Realm proxy of ProductImage (stored as "VRLMProductImage"), in place of the class Realm's annotation processor generates; each
// member hands on to the Realm stand-in in stubs/io/realm.
package io.realm;

import android.util.JsonReader;

import com.welnemex.product.ProductImage;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Subclasses ProductImage, so an instance can stand in any place that model type is expected.
 */
public class i extends ProductImage implements RealmObjectProxy {
    /**
     * Empty column info; its type is what ties it to this class.
     */
    static final class b extends ColumnInfo {
    }

    /**
     * Reads the per-thread object context, so this must be built while that context is set.
     */
    i() {
        realm$injectObjectContext();
    }

    /**
     * The schema info goes unused; every call returns new column info.
     */
    static b a(OsSchemaInfo schemaInfo) {
        return new b();
    }

    /**
     * The schema entry uses the stored name "VRLMProductImage", not the Java class name.
     */
    static OsObjectSchemaInfo f() {
        return new OsObjectSchemaInfo("VRLMProductImage");
    }

    /**
     * All four insert forms, a and b, single object or iterator, reach BaseRealm.insert with the
     * caller's cache.
     */
    static long a(Realm realm, ProductImage object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void a(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    static long b(Realm realm, ProductImage object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void b(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    /**
     * Converts the JSON object to a string, parses it into a ProductImage and copies the result
     * into the realm.
     */
    static ProductImage a(Realm realm, JSONObject json, boolean update) {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(ProductImage.class, json.toString()));
    }

    /**
     * Reads from the stream itself; a read failure throws IOException.
     */
    static ProductImage a(Realm realm, JsonReader reader) throws IOException {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(ProductImage.class, reader));
    }

    static ProductImage b(Realm realm, b columnInfo, ProductImage object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return BaseRealm.copyOrUpdate(realm, object);
    }

    /**
     * Returns the result of BaseRealm.detach for the object.
     */
    static ProductImage a(ProductImage object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return BaseRealm.detach(object);
    }
}
