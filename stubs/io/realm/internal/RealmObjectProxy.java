// Stand-in for Realm's runtime: implemented by the generated proxy of each model class (a managed instance).
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {
    void realm$injectObjectContext();

    /** An object copied at a depth, in Realm's detached-copy cache (the stand-in copies whole graphs). */
    class CacheData<E extends RealmModel> {
    }
}
