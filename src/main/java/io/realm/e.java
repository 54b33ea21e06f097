// Realm proxy of ChromaModuleInfo (stored as "__ChromaModuleInfo"), in place of the class Realm's annotation processor generates; each
// member hands on to the Realm stand-in in stubs/io/realm.
package io.realm;

import android.util.JsonReader;

import com.welnemex.bluetooth.ChromaModuleInfo;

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
 * Subclasses ChromaModuleInfo, so an instance can be used wherever that model type is expected.
 */
public class e extends ChromaModuleInfo implements RealmObjectProxy {
    /**
     * Has no column fields; its type alone identifies column info as this class's.
     */
    static final class a extends ColumnInfo {
    }

    /**
     * Schema info is not consulted; a new column info comes back on every call.
     */
    static a a(OsSchemaInfo schemaInfo) {
        return new a();
    }

    /**
     * The schema entry is keyed by the stored name "__ChromaModuleInfo", which differs from the
     * Java class name.
     */
    static OsObjectSchemaInfo s() {
        return new OsObjectSchemaInfo("__ChromaModuleInfo");
    }

    /**
     * The single-object and iterator forms, under both a and b, all end in BaseRealm.insert with
     * the caller's cache.
     */
    static long a(Realm realm, ChromaModuleInfo object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void a(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    static long b(Realm realm, ChromaModuleInfo object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void b(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    /**
     * The JSON object is turned back into text, parsed into a ChromaModuleInfo and then copied
     * into the realm.
     */
    static ChromaModuleInfo a(Realm realm, JSONObject json, boolean update) {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(ChromaModuleInfo.class, json.toString()));
    }

    /**
     * Reads the object straight from the stream; a failed read throws IOException.
     */
    static ChromaModuleInfo a(Realm realm, JsonReader reader) throws IOException {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(ChromaModuleInfo.class, reader));
    }

    static ChromaModuleInfo b(Realm realm, a columnInfo, ChromaModuleInfo object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return BaseRealm.copyOrUpdate(realm, object);
    }

    /**
     * Returns what BaseRealm.detach gives for the object.
     */
    static ChromaModuleInfo a(ChromaModuleInfo object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return BaseRealm.detach(object);
    }
}
