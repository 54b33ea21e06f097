// Realm proxy of SpectrumColor (stored as "VRLMSpectrum"), in place of the class Realm's annotation processor generates; each
// member hands on to the Realm stand-in in stubs/io/realm.
package io.realm;

import android.util.JsonReader;

import com.welnemex.product.SpectrumColor;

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
 * Subclasses SpectrumColor, so an instance fits anywhere that model type is expected.
 */
public class k extends SpectrumColor implements RealmObjectProxy {
    /**
     * No column fields; the type alone marks this as SpectrumColor's column info.
     */
    static final class b extends ColumnInfo {
    }

    /**
     * Reads the per-thread object context, so construct this only while that context is set.
     */
    k() {
        realm$injectObjectContext();
    }

    /**
     * The schema info is not read; a fresh column info is returned each call.
     */
    static b a(OsSchemaInfo schemaInfo) {
        return new b();
    }

    /**
     * The schema entry is keyed by the stored name "VRLMSpectrum" rather than the Java class name.
     */
    static OsObjectSchemaInfo d() {
        return new OsObjectSchemaInfo("VRLMSpectrum");
    }

    /**
     * Whether a or b, one object or an iterator, each insert ends in BaseRealm.insert with the
     * caller's cache.
     */
    static long a(Realm realm, SpectrumColor object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void a(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    static long b(Realm realm, SpectrumColor object, Map<RealmModel, Long> cache) {
        return BaseRealm.insert(realm, object, cache);
    }

    static void b(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        BaseRealm.insert(realm, objects, cache);
    }

    /**
     * The JSON object is rendered to text, parsed as a SpectrumColor, then copied into the realm.
     */
    static SpectrumColor a(Realm realm, JSONObject json, boolean update) {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(SpectrumColor.class, json.toString()));
    }

    /**
     * Parses directly from the stream; reading errors propagate as IOException.
     */
    static SpectrumColor a(Realm realm, JsonReader reader) throws IOException {
        return BaseRealm.copyOrUpdate(realm, BaseRealm.fromJson(SpectrumColor.class, reader));
    }

    static SpectrumColor b(Realm realm, b columnInfo, SpectrumColor object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return BaseRealm.copyOrUpdate(realm, object);
    }

    /**
     * Returns what BaseRealm.detach produces.
     */
    static SpectrumColor a(SpectrumColor object, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return BaseRealm.detach(object);
    }
}
