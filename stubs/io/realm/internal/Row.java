// Stand-in for Realm's runtime: one stored object, its field values by Java field name (a link is the linked Row,
// a list an ArrayList). Rows are equal only to themselves, so links keep their identity in the store file.
package io.realm.internal;

import java.util.HashMap;

public final class Row extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
