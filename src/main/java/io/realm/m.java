// Realm proxy of OfflineProduct (stored as "VRLMOfflineProduct"), in place of the class Realm's annotation processor generates; each
// member hands on to the Realm stand-in in stubs/io/realm.
package io.realm;

import android.util.JsonReader;

import com.welnemex.search.OfflineProduct;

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
 * Subclasses OfflineProduct, so an instance can be used wherever that model type is expected.
 */
public class m extends OfflineProduct implements RealmObjectProxy {
    /**
     * Has no column fields; its type alone marks column info as OfflineProduct's.
     */
    static final class b extends ColumnInfo {
    }

    /**
     * Reads the per-thread object context, so build this only while that context is set.
     */
    m() {
        realm$injectObjectContext();
    }

    /**
     * Leaves the schema info unread and returns new column info on each call.
     */
    static b a(OsSchemaInfo schemaInfo) {
        return new b();
    }

    /**
     * The schema entry is keyed by the stored name "VRLMOfflineProduct", not the Java class name.
     */
    static OsObjectSchemaInfo q() {
        return new OsObjectSchemaInfo("VRLMOfflineProduct");
    }

    /**
     * Insert (a) and insert-or-update (b) both hand the object or iterator to BaseRealm.insert,
     * with the caller's cache.
     */
    static long a(Realm realm, OfflineProduct object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void a(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    static long b(Realm realm, OfflineProduct object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void b(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    /**
     * Writes the JSON object back out as text, parses it into an OfflineProduct and copies that
     * into the realm.
     */
    static OfflineProduct a(Realm realm, JSONObject json, boolean update) {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(OfflineProduct.class, json.toString()));
    }

    /**
     * Parses from the stream as it reads; failures come out as IOException.
     */
    static OfflineProduct a(Realm realm, JsonReader reader) throws IOException {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(OfflineProduct.class, reader));
    }

    static OfflineProduct b(Realm realm, b columnInfo, OfflineProduct object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return BaseRealm.copyOrUpdate(realm, object);
    }

    /**
     * Hands back the result of BaseRealm.detach.
     */
    static OfflineProduct a(OfflineProduct object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return BaseRealm.detach(object);
    }
}
