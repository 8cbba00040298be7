/*
 * Stand-in for the Realm library: one stored row, read and written by column index by the
 * RealmProxy accessors. Its index is unique within its table and never reused; a deleted row
 * refuses every access.
 */
package io.realm.internal;

import java.util.List;

public class Row {
    private final Table table;
    private final long index;
    private final List<Object> values;
    private boolean attached = true;

    Row(Table table, long index, List<Object> values) {
        this.table = table;
        this.index = index;
        this.values = values;
    }

    public Table getTable() {
        return table;
    }

    /**
     * In this stub the index is a serial number fixed when the row is made and kept after other
     * rows are removed; in Realm a row's index is its current position in the table, and it moves
     * when an earlier row is removed.
     */
    public long getIndex() {
        return index;
    }

    public boolean isAttached() {
        Store store = table.getStore();
        store.lock();
        try {
            return attached;
        } finally {
            store.unlock();
        }
    }

    public String getString(long column) {
        return (String) get(column);
    }

    public void setString(long column, String value) {
        set(column, ColumnType.STRING, value);
    }

    public boolean getBoolean(long column) {
        return (Boolean) get(column);
    }

    public void setBoolean(long column, boolean value) {
        set(column, ColumnType.BOOLEAN, value);
    }

    public double getDouble(long column) {
        return (Double) get(column);
    }

    public void setDouble(long column, double value) {
        set(column, ColumnType.DOUBLE, value);
    }

    public Object get(long column) {
        Store store = table.getStore();
        store.lock();
        try {
            checkAttached();
            return values.get((int) column);
        } finally {
            store.unlock();
        }
    }

    private void set(long column, ColumnType type, Object value) {
        Store store = table.getStore();
        store.lock();
        try {
            store.checkWrite();
            checkAttached();
            if (table.getColumnType(column) != type) {
                throw new IllegalArgumentException("Column " + table.getColumnName(column) + " is not of type " + type);
            }
            values.set((int) column, value);
            store.changed();
        } finally {
            store.unlock();
        }
    }

    void addValue(Object value) {
        values.add(value);
    }

    void detach() {
        attached = false;
    }

    private void checkAttached() {
        if (!attached) {
            throw new IllegalStateException("Row " + index + " of " + table.getName() + " was deleted");
        }
    }
}
