/*
 * Binds two model classes, ChromaModuleInfo and AlignmentUnification, to per-class delegate calls
 * so that the Realm runtime can use one object for column info, schema, new instances, inserts,
 * JSON imports and copies. Every operation first resolves a model class, either from a Class
 * argument or from an object's runtime class. It then walks the same two-way if/else chain and
 * passes the arguments to e for ChromaModuleInfo or to c for AlignmentUnification. A class that
 * matches neither branch falls through to getMissingProxyClassException, whose result is thrown.
 * The only shared state is the immutable MODEL_CLASSES set, so the methods have no required call
 * order.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles which model classes are part of this module and establishes the connections between
 * model classes and their Realm proxy implementations.
 */
@RealmModule
class DeviceRealmModuleMediator extends RealmProxyMediator {

    /**
     * Fixed membership of this module, read by getModelClasses; the dispatch chains below test for
     * the same two classes.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The capacity of 2 matches the two entries added below; HashSet iteration order does not
        // follow insertion order.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(2);
        modelClasses.add(com.welnemex.bluetooth.ChromaModuleInfo.class);
        modelClasses.add(com.welnemex.bluetooth.AlignmentUnification.class);
        // The unmodifiable wrapper lets getModelClasses return this one instance to every caller
        // without letting a caller add or remove classes.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass runs before the chain, so the base class's checks on clazz apply before any
        // dispatch.
        checkClass(clazz);

        // Class.equals matches only the exact model class, so a subclass of ChromaModuleInfo
        // passed here is not accepted and ends at the exception.
        if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
            return e.a(schemaInfo);
        } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
            return c.a(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // Each branch returns a fixed internal name that differs from the Java simple name; these
        // strings, not clazz.getSimpleName(), are what this mediator reports.
        if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
            return "__ChromaModuleInfo";
        } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
            return "__AlignmentUnifications";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context object is taken from BaseRealm and filled before any instance is
        // constructed.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // baseRealm arrives as Object and is cast to BaseRealm here; a wrong type throws
            // ClassCastException, and the finally below still runs.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
                return clazz.cast(new e());
            } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
                return clazz.cast(new c());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally drops the values set above whether the method returns or throws,
            // for example when checkClass or the fallback throws, so they do not outlive this
            // call.
            objectContext.clear();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A fresh map is built on every call, sized for two entries, so the caller gets its own
        // map; its keys are the same classes as MODEL_CLASSES.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(2);
        map.put(com.welnemex.bluetooth.ChromaModuleInfo.class, e.s());
        map.put(com.welnemex.bluetooth.AlignmentUnification.class, c.f());
        return map;
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Returns the shared unmodifiable set, not a copy.
        return MODEL_CLASSES;
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // A managed object is an instance of a generated proxy subclass, so getSuperclass()
        // recovers the model class, while an unmanaged object already is the model class. Example:
        // a managed AlignmentUnification yields AlignmentUnification.class through
        // getSuperclass(), and an unmanaged one yields it through getClass().
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
            // The caller's cache map, keyed by object with Long values, goes to the delegate
            // unchanged, so one cache can span several insert calls.
            e.a(realm, (com.welnemex.bluetooth.ChromaModuleInfo) object, cache);
        } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
            c.a(realm, (com.welnemex.bluetooth.AlignmentUnification) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        // One cache, sized to the collection, is shared by the single-object call and the bulk
        // call.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection writes nothing and throws nothing.
        if (iterator.hasNext()) {
            // The first object decides the model class; the remaining ones are inserted in bulk.
            RealmModel object = iterator.next();
            Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
                e.a(realm, (com.welnemex.bluetooth.ChromaModuleInfo) object, cache);
            } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
                c.a(realm, (com.welnemex.bluetooth.AlignmentUnification) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // At this point the iterator has already yielded the first element, so the bulk call
            // receives only the remaining objects and the first is not written twice. The
            // remaining objects are not class-checked here and go to the first object's delegate.
            if (iterator.hasNext()) {
                if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
                    e.a(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
                    c.a(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Class resolution is the same as in insert, but each branch calls the b method of its
        // delegate instead of a.
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
            e.b(realm, (com.welnemex.bluetooth.ChromaModuleInfo) object, cache);
        } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
            c.b(realm, (com.welnemex.bluetooth.AlignmentUnification) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        // This follows the same first-then-bulk pattern as the collection insert, using the b
        // methods; a one-element collection makes only the single-object call.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            // The first object decides the model class; the remaining ones are inserted in bulk.
            RealmModel object = iterator.next();
            Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
                e.b(realm, (com.welnemex.bluetooth.ChromaModuleInfo) object, cache);
            } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
                c.b(realm, (com.welnemex.bluetooth.AlignmentUnification) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            if (iterator.hasNext()) {
                if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
                    e.b(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
                    c.b(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        // json and update are forwarded unchanged, a JSONException from the delegate propagates,
        // and clazz.cast checks the returned object against E.
        checkClass(clazz);

        if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
            return clazz.cast(e.a(realm, json, update));
        } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
            return clazz.cast(c.a(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        // The reader is handed to the delegate at its current position, and any IOException
        // propagates to the caller.
        checkClass(clazz);

        if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
            return clazz.cast(e.a(realm, reader));
        } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
            return clazz.cast(c.a(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // newObject may be managed or unmanaged; the proxy test picks getSuperclass() or
        // getClass(), as in insert.
        Class clazz = newObject instanceof RealmObjectProxy ? newObject.getClass().getSuperclass() : newObject.getClass();

        if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
            // The column info for the model class is looked up in the realm's schema and downcast
            // to e.a, the type this call takes; update, cache and flags are forwarded unchanged.
            return (E) clazz.cast(e.b(realm, (e.a) realm.getSchema().getColumnInfo(com.welnemex.bluetooth.ChromaModuleInfo.class), (com.welnemex.bluetooth.ChromaModuleInfo) newObject, update, cache, flags));
        } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
            return (E) clazz.cast(c.b(realm, (c.a) realm.getSchema().getColumnInfo(com.welnemex.bluetooth.AlignmentUnification.class), (com.welnemex.bluetooth.AlignmentUnification) newObject, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Unlike the other methods, this one applies getSuperclass() without a proxy test, so
        // realmObject must be a proxy instance. An unmanaged model object yields its own
        // superclass, matches neither branch and reaches the exception.
        Class clazz = realmObject.getClass().getSuperclass();

        if (clazz.equals(com.welnemex.bluetooth.ChromaModuleInfo.class)) {
            // The copy starts at depth 0; maxDepth and the cache map are forwarded unchanged.
            return (E) clazz.cast(e.a((com.welnemex.bluetooth.ChromaModuleInfo) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.welnemex.bluetooth.AlignmentUnification.class)) {
            return (E) clazz.cast(c.a((com.welnemex.bluetooth.AlignmentUnification) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        // Constant true for this mediator.
        return true;
    }
}
