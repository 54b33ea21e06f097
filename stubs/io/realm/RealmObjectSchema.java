// Stand-in for Realm's runtime: one stored class of a store; a field is a key of its rows.
package io.realm;

import io.realm.internal.Row;

import java.lang.reflect.Array;
import java.util.List;

public class RealmObjectSchema {
    private final List<Row> rows;

    RealmObjectSchema(List<Row> rows) {
        this.rows = rows;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // as in Realm, a field the class already has is refused; a new primitive field starts at its zero value, any
        // other at null
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        Object initial = fieldType.isPrimitive() ? Array.get(Array.newInstance(fieldType, 1), 0) : null;
        for (Row row : rows) {
            row.putIfAbsent(fieldName, initial);
        }
        return this;
    }

    public boolean hasField(String fieldName) {
        return !rows.isEmpty() && rows.get(0).containsKey(fieldName);
    }
}
