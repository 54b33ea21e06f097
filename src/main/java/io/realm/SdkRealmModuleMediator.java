/*
 * Routes Realm's schema, creation, insert, JSON, copy and detach requests for ConfigurationInfo to
 * the proxy class a. The column info that createColumnInfo builds comes back in copyOrUpdate from
 * the realm's schema and is cast to a.b there. Object creation relies on a per-thread object
 * context that newInstance fills before it builds a proxy and empties afterwards. Each method that
 * takes a class parameter calls checkClass on it.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Mediator of RealmManager.SdkRealmModule, whose one class ConfigurationInfo has the proxy a (stored as
 * "ConfigurationInfo", the name the schema migration uses).
 */
@RealmModule
class SdkRealmModuleMediator extends RealmProxyMediator {
    /**
     * A fixed set whose one member is ConfigurationInfo; getModelClasses returns it as is, not a
     * copy.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES =
            Collections.<Class<? extends RealmModel>>singleton(com.welnemex.ConfigurationInfo.class);

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        checkClass(clazz);
        // The column info built here is what copyOrUpdate later reads back from the realm's schema
        // and casts to a.b.
        return a.a(schemaInfo);
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);
        // Every class that gets past checkClass gets this one name, the same one a.d() gives the
        // schema entry.
        return "ConfigurationInfo";
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context is per thread and must be filled before the proxy is built, because a's
        // constructor reads it; finally clears it so it never carries over to the next object,
        // even when checkClass throws.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);
            return clazz.cast(new a());
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map on each call, sized for its one entry.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(1);
        map.put(com.welnemex.ConfigurationInfo.class, a.d());
        return map;
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        a.a(realm, (com.welnemex.ConfigurationInfo) object, cache);
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // Each call gets its own cache, sized to the collection, so nothing is shared between
        // calls.
        a.a(realm, objects.iterator(), new HashMap<RealmModel, Long>(objects.size()));
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        a.b(realm, (com.welnemex.ConfigurationInfo) object, cache);
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        a.b(realm, objects.iterator(), new HashMap<RealmModel, Long>(objects.size()));
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) {
        checkClass(clazz);
        return clazz.cast(a.a(realm, json, update));
    }

    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        checkClass(clazz);
        return clazz.cast(a.a(realm, reader));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // The column info comes from the realm's schema, not from the caller, and has to be the
        // a.b that createColumnInfo built.
        return (E) a.b(realm, (a.b) realm.getSchema().getColumnInfo(com.welnemex.ConfigurationInfo.class), (com.welnemex.ConfigurationInfo) newObject, update, cache, flags);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Detaching always starts from depth 0, with the caller's maxDepth and cache.
        return (E) a.a((com.welnemex.ConfigurationInfo) realmObject, 0, maxDepth, cache);
    }

    @Override
    public boolean transformerApplied() {
        return true;
    }
}
