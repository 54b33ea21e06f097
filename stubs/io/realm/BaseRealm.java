// Stand-in for Realm's runtime (its native library runs on Android only): an open store. A store file lives under
// the app's files dir; it is read when its first instance opens, shared while any is open, and written back after
// each transaction (format: Java serialization of the rows of each stored class, see Row).
package io.realm;

import android.util.JsonReader;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LazilyParsedNumber;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

abstract class BaseRealm implements Closeable {
    static final ThreadLocal<RealmObjectContext> objectContext = ThreadLocal.withInitial(RealmObjectContext::new);
    private static final Map<File, Store> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    final Store store;
    private final File file;
    private boolean closed;
    boolean inTransaction;
    /** Rows written by the current insert, by object. */
    final Map<RealmModel, Row> written = new HashMap<>();

    static final class Store implements Serializable {
        private static final long serialVersionUID = 1L;
        long version;
        final HashMap<String, ArrayList<Row>> tables = new HashMap<>();
        transient int opened;
    }

    /** What a mediator's newInstance hands to the proxy it builds. */
    static final class RealmObjectContext {
        BaseRealm realm;
        Row row;

        /**
         * Keeps only realm and row; columnInfo, acceptDefaultValue and excludeFields are ignored
         * in this stub, while Realm's own context keeps all five for the proxy it builds.
         */
        void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
            this.row = row;
        }

        void clear() {
            realm = null;
            row = null;
        }
    }

    BaseRealm(RealmConfiguration configuration, File file) {
        this.configuration = configuration;
        this.file = file;
        synchronized (OPEN) {
            Store loaded = OPEN.get(file);
            if (loaded == null) {
                loaded = file.exists() ? read(file) : new Store();
                if (!file.exists()) {
                    loaded.version = configuration.schemaVersion;
                }
                OPEN.put(file, loaded);
            }
            loaded.opened++;
            store = loaded;
        }
        synchronized (store) {
            // Only an older stored version is migrated. A store whose version is above the
            // configured one opens as is here, whereas Realm refuses a schema version lower than
            // the file's last set version.
            if (store.version < configuration.schemaVersion) {
                if (configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(getSchema()), store.version, configuration.schemaVersion);
                }
                store.version = configuration.schemaVersion;
                save();
            }
        }
    }

    private static Store read(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, BaseRealm.class.getClassLoader());
            }
        }) {
            return (Store) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalStateException("Not a readable store: " + file, e);
        }
    }

    void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(store);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        if (!tmp.renameTo(file)) {
            throw new IllegalStateException("Could not write " + file);
        }
    }

    public RealmSchema getSchema() {
        return new RealmSchema(this);
    }

    @Override
    public void close() {
        synchronized (OPEN) {
            // No thread check in this stub: Realm throws when a Realm instance is closed on a
            // thread other than the one that opened it.
            if (!closed && --store.opened == 0) {
                OPEN.remove(file);
            }
            closed = true;
        }
    }

    ArrayList<Row> table(Class<?> clazz) {
        String name = configuration.mediator(clazz).getSimpleClassName(modelClass(clazz));
        return store.tables.computeIfAbsent(name, n -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends RealmModel> modelClass(Class<?> clazz) {
        return (Class<? extends RealmModel>) (RealmObjectProxy.class.isAssignableFrom(clazz) ? clazz.getSuperclass() : clazz);
    }

    /** The stored fields of a model class: not static, transient or @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> list = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isAnnotationPresent(Ignore.class)) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            return list;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    /** The element class of a list field, else the field's type. */
    static Class<?> target(Field f) {
        return f.getGenericType() instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : f.getType();
    }

    /** The rows of ownerClass whose field linkField links to row (a @LinkingObjects backlink). */
    List<Row> owners(Row row, Class<?> ownerClass, String linkField) {
        List<Row> owners = new ArrayList<>();
        for (Row owner : table(ownerClass)) {
            Object link = owner.get(linkField);
            if (link == row || link instanceof List && ((List<?>) link).contains(row)) {
                owners.add(owner);
            }
        }
        return owners;
    }

    /** The values at a field path ("products.filters.key"), through links, lists and backlinks. */
    List<Object> values(Row row, Class<?> clazz, String path) {
        int dot = path.indexOf('.');
        Field f = field(clazz, dot < 0 ? path : path.substring(0, dot));
        LinkingObjects backlink = f.getAnnotation(LinkingObjects.class);
        Object value = backlink != null ? owners(row, target(f), backlink.value()) : row.get(f.getName());
        List<?> found = value instanceof List ? (List<?>) value : Collections.singletonList(value);
        if (dot < 0) {
            return new ArrayList<>(found);
        }
        List<Object> result = new ArrayList<>();
        for (Object link : found) {
            if (link != null) {
                result.addAll(values((Row) link, target(f), path.substring(dot + 1)));
            }
        }
        return result;
    }

    /** Writes an object (and, through their mediator, the objects it links) into its class's rows. */
    static long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        if (cache.containsKey(object)) {
            return cache.get(object);
        }
        Class<? extends RealmModel> clazz = modelClass(object.getClass());
        List<Row> table = realm.table(clazz);
        Row row = object instanceof RealmObject && table.contains(((RealmObject) object).realm$row) ? ((RealmObject) object).realm$row : null;
        try {
            for (Field f : fields(clazz)) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    for (Row r : table) {
                        if (Objects.equals(r.get(f.getName()), f.get(object))) {
                            row = r;
                        }
                    }
                }
            }
            if (row == null) {
                row = new Row();
                table.add(row);
            }
            realm.written.put(object, row);
            cache.put(object, (long) table.indexOf(row));
            for (Field f : fields(clazz)) {
                if (!f.isAnnotationPresent(LinkingObjects.class)) {
                    row.put(f.getName(), realm.toStored(f.get(object), cache));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return cache.get(object);
    }

    static void insert(Realm realm, java.util.Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            insert(realm, objects.next(), cache);
        }
    }

    Object toStored(Object value, Map<RealmModel, Long> cache) {
        if (value instanceof RealmModel) {
            configuration.mediator(modelClass(value.getClass())).insertOrUpdate((Realm) this, (RealmModel) value, cache);
            return written.get(value);
        } else if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(toStored(element, cache));
            }
            return list;
        }
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    /** Builds the object of a row: managed (the module's proxy, with live backlinks) or a detached plain copy. */
    @SuppressWarnings("unchecked")
    <E> E materialize(Row row, Class<E> clazz, Map<Row, Object> seen, boolean managed) {
        if (seen.containsKey(row)) {
            return (E) seen.get(row);
        }
        try {
            Class<? extends RealmModel> model = (Class<? extends RealmModel>) clazz;
            E object = managed
                    ? (E) configuration.mediator(model).newInstance(model, this, row, getSchema().getColumnInfo(model), false, Collections.emptyList())
                    : clazz.getDeclaredConstructor().newInstance();
            seen.put(row, object);
            for (Field f : fields(clazz)) {
                LinkingObjects backlink = f.getAnnotation(LinkingObjects.class);
                if (backlink != null) {
                    f.set(object, managed ? new RealmResults<>(this, target(f), () -> owners(row, target(f), backlink.value())) : null);
                } else if (List.class.isAssignableFrom(f.getType()) && row.get(f.getName()) == null) {
                    f.set(object, new RealmList<>()); // as Realm, a list field is never null
                } else if (row.containsKey(f.getName())) {
                    f.set(object, fromStored(row.get(f.getName()), target(f), seen, managed));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object fromStored(Object value, Class<?> clazz, Map<Row, Object> seen, boolean managed) {
        if (value instanceof Row) {
            return materialize((Row) value, clazz, seen, managed);
        } else if (value instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (List<?>) value) {
                list.add(fromStored(element, clazz, seen, managed));
            }
            return list;
        }
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    /** A detached copy of a managed object, as the proxies' createDetachedCopy hands on. */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E detach(E object) {
        RealmObject managed = (RealmObject) object;
        synchronized (managed.realm$realm.store) {
            return (E) managed.realm$realm.materialize(managed.realm$row, modelClass(object.getClass()), new IdentityHashMap<>(), false);
        }
    }

    /** Stores an object and returns it managed, as the proxies' copyOrUpdate hands on. */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E copyOrUpdate(Realm realm, E object) {
        insert(realm, object, new HashMap<>());
        return (E) realm.materialize(realm.written.get(object), modelClass(object.getClass()), new IdentityHashMap<>(), true);
    }

    /** A model object from JSON by its field names, for the proxies' JSON imports. */
    static <E> E fromJson(Class<E> clazz, String json) {
        return new Gson().fromJson(json, clazz);
    }

    static <E> E fromJson(Class<E> clazz, JsonReader reader) throws IOException {
        return new Gson().fromJson(tree(reader), clazz);
    }

    private static JsonElement tree(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_ARRAY:
                JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.add(tree(reader));
                }
                reader.endArray();
                return array;
            case BEGIN_OBJECT:
                JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    object.add(reader.nextName(), tree(reader));
                }
                reader.endObject();
                return object;
            case STRING:
                return new JsonPrimitive(reader.nextString());
            case NUMBER:
                return new JsonPrimitive(new LazilyParsedNumber(reader.nextString()));
            case BOOLEAN:
                return new JsonPrimitive(reader.nextBoolean());
            default:
                reader.nextNull();
                return JsonNull.INSTANCE;
        }
    }
}
