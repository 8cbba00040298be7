/*
 * Stand-in for the Realm library: the in-memory contents of one realm path (its tables, its schema
 * version), shared by every Realm opened on that path from any thread and lost when the process
 * exits. One lock guards it all. A write transaction holds the lock from begin to commit, so there
 * is one writer at a time, and a reader on another thread waits for the commit instead of seeing
 * half a write.
 */
package io.realm.internal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class Store {
    private static final Map<String, Store> STORES = new HashMap<String, Store>();

    private final ReentrantLock lock = new ReentrantLock();
    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    private Thread writer;
    private long version;
    private boolean schemaReady;
    private volatile long changes;

    private Store() {
    }

    public static synchronized Store forPath(String path) {
        Store store = STORES.get(path);
        if (store == null) {
            store = new Store();
            STORES.put(path, store);
        }
        return store;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void beginWrite() {
        lock.lock();
        if (writer == Thread.currentThread()) {
            lock.unlock();
            throw new IllegalStateException("A write transaction is already open on this thread");
        }
        writer = Thread.currentThread();
    }

    public void endWrite() {
        checkWrite();
        writer = null;
        lock.unlock();
    }

    public void checkWrite() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing a realm needs a write transaction");
        }
    }

    /** Counts every change, so live results know when to run their query again. */
    public long getChanges() {
        return changes;
    }

    void changed() {
        changes++;
    }

    public long getVersion() {
        lock.lock();
        try {
            return version;
        } finally {
            lock.unlock();
        }
    }

    public void setVersion(long version) {
        checkWrite();
        this.version = version;
    }

    public boolean isSchemaReady() {
        return schemaReady;
    }

    public void setSchemaReady() {
        checkWrite();
        schemaReady = true;
    }

    /** The table with that name, or null. */
    public Table getTable(String name) {
        lock.lock();
        try {
            return tables.get(name);
        } finally {
            lock.unlock();
        }
    }

    Table createTable(String name) {
        checkWrite();
        Table table = new Table(this, name);
        tables.put(name, table);
        changed();
        return table;
    }
}
