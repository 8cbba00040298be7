/*
 * Stand-in for the Realm library: the view of a store that the RealmProxy classes' initTable and
 * validateTable receive to find and create their tables.
 */
package io.realm.internal;

public class ImplicitTransaction {
    private final Store store;

    public ImplicitTransaction(Store store) {
        this.store = store;
    }

    public boolean hasTable(String name) {
        return store.getTable(name) != null;
    }

    /** Creates the table when it is absent (inside a write transaction). */
    public Table getTable(String name) {
        Table table = store.getTable(name);
        return table != null ? table : store.createTable(name);
    }
}
