// Stand-in for Realm's runtime (its native library runs on Android only): the members the project calls, on the
// file stores of BaseRealm; each module's classes go through the module's mediator.
package io.realm;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each getInstance call builds a new Realm on its configuration's file, whereas Realm hands back a
 * cached, reference-counted instance per thread and configuration.
 */
public class Realm extends BaseRealm {
    private static Context applicationContext;

    private Realm(RealmConfiguration configuration) {
        super(configuration, new File(applicationContext.getFilesDir(), configuration.name));
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    /** Runs the transaction and writes the store to its file. */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            inTransaction = true;
            try {
                transaction.execute(this);
            } finally {
                inTransaction = false;
            }
            save();
        }
    }

    public void insertOrUpdate(RealmModel object) {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
        written.clear();
        configuration.mediator(modelClass(object.getClass())).insertOrUpdate(this, object, new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        // Realm throws here for an object that is not managed; this stub has no such check and
        // hands any object to its class's mediator.
        return (E) configuration.mediator(modelClass(realmObject.getClass())).createDetachedCopy(realmObject, Integer.MAX_VALUE, new HashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E realmObject : realmObjects) {
            copies.add(copyFromRealm(realmObject));
        }
        return copies;
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
