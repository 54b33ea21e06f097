// Stand-in for Realm's runtime: the managed objects a query (or a @LinkingObjects backlink) found.
package io.realm;

import io.realm.internal.Row;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Objects are built from the rows on first access and then cached, so later writes never show
 * here, whereas Realm's results update themselves.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final BaseRealm realm;
    private final Class<E> clazz;
    private final Supplier<List<Row>> source;
    private List<Row> rows;
    private List<E> objects;

    RealmResults(BaseRealm realm, Class<E> clazz, Supplier<List<Row>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
    }

    private List<E> objects() {
        synchronized (realm.store) {
            if (objects == null) {
                rows = source.get();
                Map<Row, Object> seen = new IdentityHashMap<>();
                objects = new ArrayList<>();
                for (Row row : rows) {
                    objects.add(realm.materialize(row, clazz, seen, true));
                }
            }
            return objects;
        }
    }

    @Override
    public E get(int index) {
        return objects().get(index);
    }

    @Override
    public int size() {
        return objects().size();
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    /** A query over these results only. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        objects();
        return new RealmQuery<>(realm, (Class) clazz, rows);
    }
}
