/*
 * Stand-in for the Realm library: one table of a store, its typed columns and its rows in
 * insertion order. Changes need the store's write transaction; reads take the store's lock.
 */
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

public class Table {
    private final Store store;
    private final String name;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
    private final List<Row> rows = new ArrayList<Row>();
    private long nextRowIndex;

    Table(Store store, String name) {
        this.store = store;
        this.name = name;
    }

    Store getStore() {
        return store;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String name) {
        store.lock();
        try {
            store.checkWrite();
            columnNames.add(name);
            columnTypes.add(type);
            for (Row row : rows) {
                row.addValue(defaultValue(type));
            }
            store.changed();
            return columnNames.size() - 1;
        } finally {
            store.unlock();
        }
    }

    public long getColumnCount() {
        store.lock();
        try {
            return columnNames.size();
        } finally {
            store.unlock();
        }
    }

    public String getColumnName(long column) {
        store.lock();
        try {
            return columnNames.get((int) column);
        } finally {
            store.unlock();
        }
    }

    public ColumnType getColumnType(long column) {
        store.lock();
        try {
            return columnTypes.get((int) column);
        } finally {
            store.unlock();
        }
    }

    /** The index of the column with that name, or -1. */
    public long getColumnIndex(String name) {
        store.lock();
        try {
            return columnNames.indexOf(name);
        } finally {
            store.unlock();
        }
    }

    /** Appends a row holding each column's default value. */
    public Row addRow() {
        store.lock();
        try {
            store.checkWrite();
            List<Object> values = new ArrayList<Object>();
            for (ColumnType type : columnTypes) {
                values.add(defaultValue(type));
            }
            Row row = new Row(this, nextRowIndex++, values);
            rows.add(row);
            store.changed();
            return row;
        } finally {
            store.unlock();
        }
    }

    /** A copy of the rows, in insertion order. */
    public List<Row> getRows() {
        store.lock();
        try {
            return new ArrayList<Row>(rows);
        } finally {
            store.unlock();
        }
    }

    public void remove(Row row) {
        store.lock();
        try {
            store.checkWrite();
            if (rows.remove(row)) {
                row.detach();
                store.changed();
            }
        } finally {
            store.unlock();
        }
    }

    private static Object defaultValue(ColumnType type) {
        switch (type) {
            case BOOLEAN:
                return Boolean.FALSE;
            case DOUBLE:
                return 0d;
            default:
                // A string column of a new row starts as null in this stub, whereas Realm fills a
                // non-nullable string column of a new row with an empty string.
                return null;
        }
    }
}
