// Stand-in for Realm's runtime: the expected schemas of a module's classes.
package io.realm.internal;

import java.util.Collection;

public class OsSchemaInfo {
    private final Collection<OsObjectSchemaInfo> objectSchemas;

    public OsSchemaInfo(Collection<OsObjectSchemaInfo> objectSchemas) {
        this.objectSchemas = objectSchemas;
    }

    public Collection<OsObjectSchemaInfo> getObjectSchemas() {
        return objectSchemas;
    }
}
