// Realm proxy of ConfigurationInfo (stored as "ConfigurationInfo"), in place of the class Realm's annotation processor generates; each
// member hands on to the Realm stand-in in stubs/io/realm.
package io.realm;

import android.util.JsonReader;

import com.welnemex.ConfigurationInfo;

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
 * Subclasses ConfigurationInfo, so an instance can be returned wherever the mediator promises a
 * ConfigurationInfo.
 */
public class a extends ConfigurationInfo implements RealmObjectProxy {
    /**
     * Holds no column fields; its type alone is what the mediator's cast of the schema's column
     * info relies on.
     */
    static final class b extends ColumnInfo {
    }

    /**
     * Reads the per-thread object context, so build this only while the mediator's newInstance has
     * that context set.
     */
    a() {
        realm$injectObjectContext();
    }

    /**
     * The schema info is not read; each call returns a fresh column info.
     */
    static b a(OsSchemaInfo schemaInfo) {
        return new b();
    }

    /**
     * The schema entry is keyed by "ConfigurationInfo", the same name the mediator reports as the
     * simple class name.
     */
    static OsObjectSchemaInfo d() {
        return new OsObjectSchemaInfo("ConfigurationInfo");
    }

    /**
     * The insert variants (a) and insert-or-update variants (b) all go through BaseRealm.insert
     * with the caller's cache.
     */
    static long a(Realm realm, ConfigurationInfo object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void a(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    static long b(Realm realm, ConfigurationInfo object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void b(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    /**
     * Turns the JSON object back into text, parses it into a ConfigurationInfo, then copies that
     * into the realm.
     */
    static ConfigurationInfo a(Realm realm, JSONObject json, boolean update) {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(ConfigurationInfo.class, json.toString()));
    }

    /**
     * Parses straight from the stream; a read failure comes out as IOException.
     */
    static ConfigurationInfo a(Realm realm, JsonReader reader) throws IOException {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(ConfigurationInfo.class, reader));
    }

    static ConfigurationInfo b(Realm realm, b columnInfo, ConfigurationInfo object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return BaseRealm.copyOrUpdate(realm, object);
    }

    /**
     * The mediator calls this with currentDepth 0.
     */
    static ConfigurationInfo a(ConfigurationInfo object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return BaseRealm.detach(object);
    }
}
