/*
 * Stand-in for the Realm library: the live result of a query, as a List of RealmProxy objects.
 * It runs its query again whenever the store has changed since it last looked; clear() deletes the
 * matching rows (inside a write transaction).
 */
package io.realm;

import io.realm.internal.Row;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final boolean ascending;
    private List<Row> rows;
    private long seenChanges;

    RealmResults(RealmQuery<E> query, String sortField, boolean ascending) {
        this.query = query;
        this.sortField = sortField;
        this.ascending = ascending;
    }

    @Override
    public E get(int location) {
        return query.getRealm().newProxy(query.getModelClass(), rows().get(location));
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E first() {
        return get(0);
    }

    @Override
    public void clear() {
        query.getRealm().checkInTransaction();
        for (Row row : rows()) {
            query.getTable().remove(row);
        }
    }

    private List<Row> rows() {
        Realm realm = query.getRealm();
        realm.checkIfValid();
        long changes = realm.getStore().getChanges();
        if (rows == null || changes != seenChanges) {
            rows = query.rows(sortField, ascending);
            seenChanges = changes;
        }
        return rows;
    }
}
