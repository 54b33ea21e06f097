// Realm proxy of AlignmentUnification (stored as "__AlignmentUnifications"), in place of the class Realm's annotation processor generates; each
// member hands on to the Realm stand-in in stubs/io/realm.
package io.realm;

import android.util.JsonReader;

import com.welnemex.bluetooth.AlignmentUnification;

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
 * Subclasses AlignmentUnification, so an instance can stand wherever that model type is expected.
 */
public class c extends AlignmentUnification implements RealmObjectProxy {
    /**
     * Carries no column fields; only its type marks column info as belonging to this class.
     */
    static final class a extends ColumnInfo {
    }

    /**
     * Reads the per-thread object context, so construct this only while that context is set.
     */
    c() {
        realm$injectObjectContext();
    }

    /**
     * The schema info goes unread; each call builds a new, empty column info.
     */
    static a a(OsSchemaInfo schemaInfo) {
        return new a();
    }

    /**
     * The schema entry is keyed by the stored name "__AlignmentUnifications", not by the Java
     * class name.
     */
    static OsObjectSchemaInfo f() {
        return new OsObjectSchemaInfo("__AlignmentUnifications");
    }

    /**
     * Both a (insert) and b (insert-or-update) reach BaseRealm.insert, passing the caller's cache
     * through.
     */
    static long a(Realm realm, AlignmentUnification object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void a(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    static long b(Realm realm, AlignmentUnification object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void b(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    /**
     * Serialises the JSON object back to a string, parses that into an AlignmentUnification, then
     * copies it into the realm.
     */
    static AlignmentUnification a(Realm realm, JSONObject json, boolean update) {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(AlignmentUnification.class, json.toString()));
    }

    /**
     * Parses from the stream directly; read errors surface as IOException.
     */
    static AlignmentUnification a(Realm realm, JsonReader reader) throws IOException {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(AlignmentUnification.class, reader));
    }

    static AlignmentUnification b(Realm realm, a columnInfo, AlignmentUnification object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return BaseRealm.copyOrUpdate(realm, object);
    }

    /**
     * Detaches via BaseRealm.detach and returns its result.
     */
    static AlignmentUnification a(AlignmentUnification object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return BaseRealm.detach(object);
    }
}
