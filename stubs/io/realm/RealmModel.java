// Stand-in for Realm's runtime (its native library runs on Android only): marker of the stored model classes.
package io.realm;

public interface RealmModel {
}
