// Stand-in for Realm's runtime: conditions on field paths (a path through a list or backlink matches when any of its
// values does), groups joined by and/or, distinct and sort in the order called.
package io.realm;

import io.realm.internal.Row;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

public class RealmQuery<E> {
    private final BaseRealm realm;
    private final Class<E> clazz;
    private final List<Row> source;
    /** Open groups; each is a list of alternatives (or), each alternative a list of conditions (and). */
    private final Deque<List<List<Predicate<Row>>>> groups = new ArrayDeque<>();
    private final List<UnaryOperator<List<Row>>> ordering = new ArrayList<>();

    RealmQuery(BaseRealm realm, Class<E> clazz, List<Row> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        beginGroup();
    }

    private RealmQuery<E> any(String path, Predicate<Object> test) {
        List<List<Predicate<Row>>> group = groups.peek();
        group.get(group.size() - 1).add(row -> realm.values(row, clazz, path).stream().anyMatch(test));
        return this;
    }

    private static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? ((Number) a).doubleValue() == ((Number) b).doubleValue() : Objects.equals(a, b);
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return any(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        List<List<Predicate<Row>>> group = groups.peek();
        group.get(group.size() - 1).add(row -> realm.values(row, clazz, fieldName).stream().noneMatch(v -> same(v, value)));
        return this;
    }

    public RealmQuery<E> between(String fieldName, float from, float to) {
        return any(fieldName, v -> v != null && ((Number) v).doubleValue() >= from && ((Number) v).doubleValue() <= to);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return any(fieldName, list::contains);
    }

    /** '*' stands for any run of characters, '?' for one. */
    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString(), casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return any(fieldName, v -> v != null && pattern.matcher(v.toString()).matches());
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Row>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        Predicate<Row> group = matcher(groups.pop());
        List<List<Predicate<Row>>> parent = groups.peek();
        parent.get(parent.size() - 1).add(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    private static Predicate<Row> matcher(List<List<Predicate<Row>>> group) {
        return row -> group.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(row)));
    }

    /** Keeps the first row of each combination of the fields' values. */
    public RealmQuery<E> distinct(String fieldName, String... remainingFieldNames) {
        List<String> names = new ArrayList<>(Arrays.asList(remainingFieldNames));
        names.add(0, fieldName);
        ordering.add(rows -> {
            Map<List<List<Object>>, Row> firsts = new LinkedHashMap<>();
            for (Row row : rows) {
                List<List<Object>> key = new ArrayList<>();
                names.forEach(n -> key.add(realm.values(row, clazz, n)));
                firsts.putIfAbsent(key, row);
            }
            return new ArrayList<>(firsts.values());
        });
        return this;
    }

    /** Sorts on the fields in turn; null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        Comparator<Row> order = (a, b) -> 0;
        // Realm refuses field and order arrays of different lengths; here extra orders are
        // ignored, and too few orders throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i];
            Comparator<Row> field = Comparator.comparing(row -> (Comparable) realm.values(row, clazz, name).get(0), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? field.reversed() : field);
        }
        Comparator<Row> sorted = order;
        ordering.add(rows -> {
            rows.sort(sorted);
            return rows;
        });
        return this;
    }

    private List<Row> rows() {
        Predicate<Row> matcher = matcher(groups.getLast());
        List<Row> rows = new ArrayList<>();
        for (Row row : source != null ? source : realm.table(clazz)) {
            if (matcher.test(row)) {
                rows.add(row);
            }
        }
        for (UnaryOperator<List<Row>> step : ordering) {
            rows = step.apply(rows);
        }
        return rows;
    }

    public RealmResults<E> findAll() {
        synchronized (realm.store) {
            List<Row> rows = rows();
            // The rows are picked once here, so these results keep that snapshot and never reflect
            // later writes, unlike Realm's auto-updating results.
            return new RealmResults<>(realm, clazz, () -> rows);
        }
    }

    public E findFirst() {
        synchronized (realm.store) {
            List<Row> rows = rows();
            return rows.isEmpty() ? null : realm.materialize(rows.get(0), clazz, new IdentityHashMap<>(), true);
        }
    }
}
