// Stand-in for the product servers: the catalogue's product store in the Realm stand-in's file format (stubs/io/realm:
// a serialized BaseRealm.Store, one Row per object under its class's stored name, fields by Java name, links as Rows),
// made from the SDK's own model classes built from the catalogue JSON as the SDK builds them.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.search.BatchedLabRecord;
import com.welnemex.search.OfflineProduct;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.internal.Row;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProductStore {

    /** The product store's schema version (RealmManager.getProductRealmConfiguration). */
    private static final long SCHEMA_VERSION = 7;

    private ProductStore() {
    }

    static byte[] write(List<JsonObject> products) throws Exception {
        Constructor<?> constructor = Class.forName("io.realm.BaseRealm$Store").getDeclaredConstructor();
        constructor.setAccessible(true);
        Object store = constructor.newInstance();
        Field version = store.getClass().getDeclaredField("version");
        version.setAccessible(true);
        version.setLong(store, SCHEMA_VERSION);
        Field tables = store.getClass().getDeclaredField("tables");
        tables.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, ArrayList<Row>> rows = (Map<String, ArrayList<Row>>) tables.get(store);
        Map<String, Row> byPrimaryKey = new HashMap<>();
        for (JsonObject product : products) {
            stored(model(product), rows, byPrimaryKey);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(store);
        }
        return bytes.toByteArray();
    }

    /** The product with its adjusted and batch colour records (D50, 2°), attributes and filters. */
    private static OfflineProduct model(JsonObject json) {
        String uuid = json.get("uuid").getAsString();
        RealmList<BatchedLabRecord> colors = new RealmList<>();
        JsonArray colorArray = json.getAsJsonArray("colors");
        for (int index = 0; index < colorArray.size(); index++) {
            JsonObject color = colorArray.get(index).getAsJsonObject();
            colors.add(new BatchedLabRecord(uuid, index, color));
            for (JsonElement batch : color.has("mcs") ? color.getAsJsonArray("mcs") : new JsonArray()) {
                colors.add(new BatchedLabRecord(uuid, index, color, batch.getAsJsonObject()));
            }
        }
        for (BatchedLabRecord record : colors) {
            record.setIlluminantName("D50");
            record.setObserverAngle("TWO_DEGREE");
        }
        OfflineProduct product = new OfflineProduct(json, colors, keyValues(json, "product_attributes", false),
                keyValues(json, "filters", true));
        product.realmSet$isInspiration(Products.inspiration(json));
        product.realmSet$vendorOrder(json.getAsJsonObject("sorts").get("vendor_order").getAsDouble());
        return product;
    }

    private static RealmList<ProductKeyValue> keyValues(JsonObject json, String name, boolean filter) {
        RealmList<ProductKeyValue> list = new RealmList<>();
        for (JsonElement keyValue : json.getAsJsonArray(name)) {
            list.add(new ProductKeyValue(keyValue, filter));
        }
        return list;
    }

    /** An object's row (one per primary key) with its stored fields, as the Realm stand-in inserts it. */
    private static Object stored(Object value, Map<String, ArrayList<Row>> tables, Map<String, Row> byPrimaryKey)
            throws IllegalAccessException {
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(stored(element, tables, byPrimaryKey));
            }
            return list;
        } else if (!(value instanceof RealmModel)) {
            return value;
        }
        String table = value.getClass().getAnnotation(RealmClass.class).name();
        List<Field> fields = new ArrayList<>();
        String key = null;
        for (Field f : value.getClass().getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isAnnotationPresent(Ignore.class)
                    && !f.isAnnotationPresent(LinkingObjects.class)) {
                f.setAccessible(true);
                fields.add(f);
                key = f.isAnnotationPresent(PrimaryKey.class) ? table + "/" + f.get(value) : key;
            }
        }
        if (key != null && byPrimaryKey.containsKey(key)) {
            return byPrimaryKey.get(key);
        }
        Row row = new Row();
        if (key != null) {
            byPrimaryKey.put(key, row);
        }
        tables.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
        for (Field f : fields) {
            row.put(f.getName(), stored(f.get(value), tables, byPrimaryKey));
        }
        return row;
    }
}
