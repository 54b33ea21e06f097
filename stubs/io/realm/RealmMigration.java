// Stand-in for Realm's runtime: run when a store's schema version is below its configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
