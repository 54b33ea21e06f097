/*
 * Maps five model classes, three from a product package and two from a search package, to
 * per-class delegate calls g, k, o, i and m. Through this one object the Realm runtime can obtain
 * column info, schema, new instances, inserts, JSON imports and copies. Every method resolves a
 * model class, from its Class argument or from an object's runtime class, then walks a five-way
 * if/else chain that tests the classes in the same order. A class outside the chain ends in a
 * thrown getMissingProxyClassException. MODEL_CLASSES is the only state and is fixed at class
 * initialisation, so the methods have no required call order.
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
class ProductRealmModuleMediator extends RealmProxyMediator {

    /**
     * Membership of this module, fixed at class initialisation; every dispatch chain below tests
     * for these same five classes.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The capacity of 5 covers the five additions; HashSet iteration order is unrelated to the
        // order in which they are added.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(5);
        modelClasses.add(com.welnemex.product.ProductKeyValue.class);
        modelClasses.add(com.welnemex.product.SpectrumColor.class);
        modelClasses.add(com.welnemex.search.BatchedLabRecord.class);
        modelClasses.add(com.welnemex.product.ProductImage.class);
        modelClasses.add(com.welnemex.search.OfflineProduct.class);
        // The set is wrapped as unmodifiable so that the single instance returned by
        // getModelClasses cannot be changed by a caller.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass is invoked before the chain, so the base class's checks on clazz apply first.
        checkClass(clazz);

        // Class.equals matches only the exact model class; a subclass of ProductKeyValue, proxy or
        // not, is not accepted here and ends at the exception.
        if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
            return g.a(schemaInfo);
        } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
            return k.a(schemaInfo);
        } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
            return o.a(schemaInfo);
        } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
            return i.a(schemaInfo);
        } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
            return m.a(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // Each branch returns a fixed internal name that differs from the Java simple name; this
        // mediator reports these strings rather than clazz.getSimpleName().
        if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
            return "VRLMProductKV";
        } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
            return "VRLMSpectrum";
        } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
            return "VRLMBatchedLab";
        } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
            return "VRLMProductImage";
        } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
            return "VRLMOfflineProduct";
        } else {
            // Reached for any class that no branch above tests for, including classes from other
            // modules.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The shared object context from BaseRealm is filled with the realm, row, column info,
        // default-value flag and excluded fields before any constructor runs.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Here checkClass comes after the context is set, so a rejected class still passes
            // through the finally that clears it.
            checkClass(clazz);

            if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
                // Each branch constructs with the no-argument constructor, and clazz.cast checks
                // the new object against E before it is returned.
                return clazz.cast(new g());
            } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
                return clazz.cast(new k());
            } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
                return clazz.cast(new o());
            } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
                return clazz.cast(new i());
            } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
                return clazz.cast(new m());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing runs on every exit, whether the method returns or throws, so the values set
            // above last only for this call.
            objectContext.clear();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new mutable map is built on each call, sized for five entries and keyed by the same
        // classes as MODEL_CLASSES; each caller gets its own map.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(5);
        // Each value comes from a no-argument static call on the matching delegate.
        map.put(com.welnemex.product.ProductKeyValue.class, g.h());
        map.put(com.welnemex.product.SpectrumColor.class, k.d());
        map.put(com.welnemex.search.BatchedLabRecord.class, o.p());
        map.put(com.welnemex.product.ProductImage.class, i.f());
        map.put(com.welnemex.search.OfflineProduct.class, m.q());
        return map;
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Returns the same unmodifiable instance on every call.
        return MODEL_CLASSES;
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Proxy objects are generated subclasses of their model, so getSuperclass() recovers the
        // model class, while plain unmanaged instances already are the model class. Example: a
        // managed SpectrumColor yields SpectrumColor.class through getSuperclass(), and an
        // unmanaged one yields it through getClass().
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
            // The caller's cache map, keyed by object with Long values, is passed to the delegate
            // unchanged, so one cache can span several insert calls.
            g.a(realm, (com.welnemex.product.ProductKeyValue) object, cache);
        } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
            k.a(realm, (com.welnemex.product.SpectrumColor) object, cache);
        } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
            o.a(realm, (com.welnemex.search.BatchedLabRecord) object, cache);
        } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
            i.a(realm, (com.welnemex.product.ProductImage) object, cache);
        } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
            m.a(realm, (com.welnemex.search.OfflineProduct) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // The iterator and the cache are created before the emptiness test; for an empty
        // collection neither is used, and the method returns without writing.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        // Sized to objects.size() and shared by the first single-object call and the later bulk
        // call.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            // The first object decides the model class; the remaining ones are inserted in bulk.
            RealmModel object = iterator.next();
            Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            // The chosen class also fixes which delegate handles the bulk step below.
            if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
                g.a(realm, (com.welnemex.product.ProductKeyValue) object, cache);
            } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
                k.a(realm, (com.welnemex.product.SpectrumColor) object, cache);
            } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
                o.a(realm, (com.welnemex.search.BatchedLabRecord) object, cache);
            } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
                i.a(realm, (com.welnemex.product.ProductImage) object, cache);
            } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
                m.a(realm, (com.welnemex.search.OfflineProduct) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Runs only when at least two objects were supplied; because the iterator has already
            // yielded the first, the bulk call starts at the second. Example: for a list of three
            // OfflineProduct objects, m.a receives the first object, then m.a receives the
            // iterator positioned at the second and third. The remaining objects are not
            // class-checked here and go to the first object's delegate.
            if (iterator.hasNext()) {
                if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
                    g.a(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
                    k.a(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
                    o.a(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
                    i.a(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
                    m.a(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Class resolution matches insert, but each branch calls the b method of its delegate
        // instead of a.
        Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
            g.b(realm, (com.welnemex.product.ProductKeyValue) object, cache);
        } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
            k.b(realm, (com.welnemex.product.SpectrumColor) object, cache);
        } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
            o.b(realm, (com.welnemex.search.BatchedLabRecord) object, cache);
        } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
            i.b(realm, (com.welnemex.product.ProductImage) object, cache);
        } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
            m.b(realm, (com.welnemex.search.OfflineProduct) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        // The same single-then-bulk pattern as the collection insert, with the b methods; a
        // one-element collection makes only the single-object call, and an empty one does nothing.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            // The first object decides the model class; the remaining ones are inserted in bulk.
            RealmModel object = iterator.next();
            Class clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
                g.b(realm, (com.welnemex.product.ProductKeyValue) object, cache);
            } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
                k.b(realm, (com.welnemex.product.SpectrumColor) object, cache);
            } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
                o.b(realm, (com.welnemex.search.BatchedLabRecord) object, cache);
            } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
                i.b(realm, (com.welnemex.product.ProductImage) object, cache);
            } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
                m.b(realm, (com.welnemex.search.OfflineProduct) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // The iterator is already past the first object, so only the second and later objects
            // reach the bulk b call.
            if (iterator.hasNext()) {
                if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
                    g.b(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
                    k.b(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
                    o.b(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
                    i.b(realm, iterator, cache);
                } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
                    m.b(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        // json and update are forwarded unchanged, a JSONException thrown by the delegate
        // propagates, and clazz.cast checks the returned object against E.
        checkClass(clazz);

        if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
            return clazz.cast(g.a(realm, json, update));
        } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
            return clazz.cast(k.a(realm, json, update));
        } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
            return clazz.cast(o.a(realm, json, update));
        } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
            return clazz.cast(i.a(realm, json, update));
        } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
            return clazz.cast(m.a(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        // The reader is handed over at its current position, and an IOException from the delegate
        // propagates to the caller.
        checkClass(clazz);

        if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
            return clazz.cast(g.a(realm, reader));
        } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
            return clazz.cast(k.a(realm, reader));
        } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
            return clazz.cast(o.a(realm, reader));
        } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
            return clazz.cast(i.a(realm, reader));
        } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
            return clazz.cast(m.a(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // newObject may be managed or unmanaged; the proxy test picks getSuperclass() or
        // getClass() accordingly, as in insert.
        Class clazz = newObject instanceof RealmObjectProxy ? newObject.getClass().getSuperclass() : newObject.getClass();

        if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
            // The column info for the model class is looked up in the realm's schema and downcast
            // to g.b, the nested type this call takes; update, cache and flags are forwarded
            // unchanged, and the unchecked (E) cast follows clazz.cast.
            return (E) clazz.cast(g.b(realm, (g.b) realm.getSchema().getColumnInfo(com.welnemex.product.ProductKeyValue.class), (com.welnemex.product.ProductKeyValue) newObject, update, cache, flags));
        } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
            return (E) clazz.cast(k.b(realm, (k.b) realm.getSchema().getColumnInfo(com.welnemex.product.SpectrumColor.class), (com.welnemex.product.SpectrumColor) newObject, update, cache, flags));
        } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
            return (E) clazz.cast(o.b(realm, (o.b) realm.getSchema().getColumnInfo(com.welnemex.search.BatchedLabRecord.class), (com.welnemex.search.BatchedLabRecord) newObject, update, cache, flags));
        } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
            return (E) clazz.cast(i.b(realm, (i.b) realm.getSchema().getColumnInfo(com.welnemex.product.ProductImage.class), (com.welnemex.product.ProductImage) newObject, update, cache, flags));
        } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
            return (E) clazz.cast(m.b(realm, (m.b) realm.getSchema().getColumnInfo(com.welnemex.search.OfflineProduct.class), (com.welnemex.search.OfflineProduct) newObject, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // getSuperclass() is used without a proxy test, so realmObject must be a proxy instance.
        // An unmanaged model object yields its own superclass, which matches no branch and leads
        // to the exception.
        Class clazz = realmObject.getClass().getSuperclass();

        if (clazz.equals(com.welnemex.product.ProductKeyValue.class)) {
            // The copy starts at depth 0; maxDepth and the cache map are forwarded unchanged to
            // the delegate.
            return (E) clazz.cast(g.a((com.welnemex.product.ProductKeyValue) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.welnemex.product.SpectrumColor.class)) {
            return (E) clazz.cast(k.a((com.welnemex.product.SpectrumColor) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.welnemex.search.BatchedLabRecord.class)) {
            return (E) clazz.cast(o.a((com.welnemex.search.BatchedLabRecord) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.welnemex.product.ProductImage.class)) {
            return (E) clazz.cast(i.a((com.welnemex.product.ProductImage) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.welnemex.search.OfflineProduct.class)) {
            return (E) clazz.cast(m.a((com.welnemex.search.OfflineProduct) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        // Constant true for this mediator, the same as in the other module's mediator.
        return true;
    }
}
