// Stand-in for Realm's runtime: the stored classes of a store, by stored name (rows keep their fields by name).
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;

public class RealmSchema {
    private final BaseRealm realm;

    RealmSchema(BaseRealm realm) {
        this.realm = realm;
    }

    public boolean contains(String className) {
        return realm.store.tables.containsKey(className);
    }

    public RealmObjectSchema get(String className) {
        return contains(className) ? new RealmObjectSchema(realm.store.tables.get(className)) : null;
    }

    public RealmObjectSchema rename(String oldName, String newName) {
        // Realm throws when the old class is missing or the new name exists; this stub overwrites
        // the new name or stores null under it.
        realm.store.tables.put(newName, realm.store.tables.remove(oldName));
        return get(newName);
    }

    ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        RealmProxyMediator mediator = realm.configuration.mediator(clazz);
        return mediator.createColumnInfo(clazz, new OsSchemaInfo(mediator.getExpectedObjectSchemaInfoMap().values()));
    }
}
