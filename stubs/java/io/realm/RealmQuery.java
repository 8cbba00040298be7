/*
 * Stand-in for the Realm library: a query over one model's table. Conditions are joined by AND;
 * or() starts an alternative within the current group, so AND binds tighter than OR, and
 * beginGroup/endGroup nest. Sorting compares the stored values (Strings in String order).
 */
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Store;
import io.realm.internal.Table;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private final Group root = new Group();
    private final Deque<Group> openGroups = new ArrayDeque<Group>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = realm.table(clazz);
        openGroups.push(root);
    }

    /**
     * The stub does not check the column's type, so on a non-String column equalTo matches no row
     * and contains throws ClassCastException; Realm instead rejects a String condition on a column
     * of another type with an IllegalArgumentException.
     */
    public RealmQuery<E> equalTo(String field, final String value) {
        final long column = column(field);
        openGroups.peek().add(row -> Objects.equals(row.get(column), value));
        return this;
    }

    public RealmQuery<E> contains(String field, final String value) {
        final long column = column(field);
        openGroups.peek().add(row -> {
            Object stored = row.get(column);
            return stored != null && ((String) stored).contains(value);
        });
        return this;
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        openGroups.peek().add(group);
        openGroups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (openGroups.size() == 1) {
            throw new IllegalStateException("endGroup without beginGroup");
        }
        openGroups.pop();
        return this;
    }

    public RealmQuery<E> or() {
        openGroups.peek().or();
        return this;
    }

    public long count() {
        return rows(null, true).size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(this, null, true);
    }

    public RealmResults<E> findAllSorted(String field, boolean ascending) {
        column(field);
        return new RealmResults<E>(this, field, ascending);
    }

    /** The first match in insertion order, or null. */
    public E findFirst() {
        List<Row> rows = rows(null, true);
        return rows.isEmpty() ? null : realm.newProxy(clazz, rows.get(0));
    }

    Realm getRealm() {
        return realm;
    }

    Class<E> getModelClass() {
        return clazz;
    }

    Table getTable() {
        return table;
    }

    /** Runs the query now; sortField null keeps insertion order. */
    List<Row> rows(String sortField, boolean ascending) {
        realm.checkIfValid();
        if (openGroups.size() > 1) {
            throw new IllegalStateException("beginGroup without endGroup");
        }
        Store store = realm.getStore();
        store.lock();
        try {
            List<Row> result = new ArrayList<Row>();
            for (Row row : table.getRows()) {
                if (root.test(row)) {
                    result.add(row);
                }
            }
            if (sortField != null) {
                final long column = column(sortField);
                Comparator<Row> order = new Comparator<Row>() {
                    @Override
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    public int compare(Row a, Row b) {
                        Comparable x = (Comparable) a.get(column);
                        Comparable y = (Comparable) b.get(column);
                        if (x == null || y == null) {
                            return x == null ? (y == null ? 0 : -1) : 1;
                        }
                        return x.compareTo(y);
                    }
                };
                result.sort(ascending ? order : order.reversed());
            }
            return result;
        } finally {
            store.unlock();
        }
    }

    private long column(String field) {
        long column = table.getColumnIndex(field);
        if (column < 0) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no field " + field);
        }
        return column;
    }

    /** Alternatives joined by OR, each a list of conditions joined by AND. */
    private static class Group implements Predicate<Row> {
        private final List<List<Predicate<Row>>> alternatives = new ArrayList<List<Predicate<Row>>>();

        Group() {
            or();
        }

        void add(Predicate<Row> condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }

        void or() {
            alternatives.add(new ArrayList<Predicate<Row>>());
        }

        @Override
        public boolean test(Row row) {
            for (List<Predicate<Row>> conditions : alternatives) {
                boolean all = true;
                for (Predicate<Row> condition : conditions) {
                    if (!condition.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }
}
