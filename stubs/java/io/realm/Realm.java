/*
 * Stand-in for the Realm library (not served by any registry): an in-memory object store. Each
 * file path gets one Store, shared by all threads and lost at exit. The first open of a path runs
 * each model's RealmProxy initTable and validateTable and fills columnIndices from getFieldNames;
 * createObject builds the model's RealmProxy on a new row, and copyToRealm goes through the proxy's
 * own copyToRealm. Changes need a write transaction; a closed instance refuses every use.
 */
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Store;
import io.realm.internal.Table;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Realm {
    /** Model class simple name, then field name, then column index; read by the RealmProxy accessors. */
    static final Map<String, Map<String, Long>> columnIndices = new ConcurrentHashMap<String, Map<String, Long>>();

    /** The app's model classes, each with an io.realm.<Name>RealmProxy. */
    private static final String[] MODEL_CLASSES = {"ChatMessage", "CustomPlace"};

    private final String path;
    private final Store store;
    private volatile boolean closed;
    private boolean inTransaction;

    private Realm(String path, Store store) {
        this.path = path;
        this.store = store;
    }

    /** Opens the default realm, filesDir/default.realm. */
    public static Realm getInstance(Context context) {
        return open(new File(context.getFilesDir(), "default.realm").getAbsolutePath());
    }

    /** Stores the version that the migration returns for the realm at path. */
    public static void migrateRealmAtPath(String path, RealmMigration migration) {
        Realm realm = open(path);
        try {
            realm.beginTransaction();
            realm.store.setVersion(migration.execute(realm, realm.store.getVersion()));
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Realm open(String path) {
        Store store = Store.forPath(path);
        store.beginWrite();
        try {
            if (!store.isSchemaReady()) {
                ImplicitTransaction transaction = new ImplicitTransaction(store);
                for (String model : MODEL_CLASSES) {
                    Class<?> proxy = proxyClass(model);
                    callStatic(proxy, "initTable", transaction);
                    try {
                        callStatic(proxy, "validateTable", transaction);
                    } catch (IllegalStateException e) {
                        throw new RealmMigrationNeededException(path, e.getMessage());
                    }
                    Table table = transaction.getTable("class_" + model);
                    Map<String, Long> indices = new HashMap<String, Long>();
                    for (String field : (List<String>) callStatic(proxy, "getFieldNames")) {
                        indices.put(field, table.getColumnIndex(field));
                    }
                    columnIndices.put(model, Collections.unmodifiableMap(indices));
                }
                store.setSchemaReady();
            }
        } finally {
            store.endWrite();
        }
        return new Realm(path, store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<E>(this, clazz);
    }

    /** Waits while another thread writes to this path. */
    public void beginTransaction() {
        checkIfValid();
        store.beginWrite();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        checkInTransaction();
        inTransaction = false;
        store.endWrite();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        checkInTransaction();
        return newProxy(clazz, table(clazz).addRow());
    }

    /** Copies the object's fields into a new row. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkIfValid();
        checkInTransaction();
        Class<?> model = object.getClass();
        while (model.getSuperclass() != RealmObject.class) {
            model = model.getSuperclass();
        }
        return (E) callStatic(proxyClass(model.getSimpleName()), "copyToRealm", this, object);
    }

    /** Ends an open transaction; the objects and results of this instance stop working. */
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            inTransaction = false;
            store.endWrite();
        }
        closed = true;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    String getPath() {
        return path;
    }

    boolean isClosed() {
        return closed;
    }

    Store getStore() {
        return store;
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing a realm needs beginTransaction first");
        }
    }

    Table table(Class<?> clazz) {
        Table table = store.getTable("class_" + clazz.getSimpleName());
        if (table == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema");
        }
        return table;
    }

    <E extends RealmObject> E newProxy(Class<E> clazz, Row row) {
        try {
            E object = clazz.cast(proxyClass(clazz.getSimpleName()).getDeclaredConstructor().newInstance());
            object.realm = this;
            object.row = row;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build the proxy of " + clazz.getSimpleName(), e);
        }
    }

    private static Class<?> proxyClass(String model) {
        try {
            return Class.forName("io.realm." + model + "RealmProxy");
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(model + " has no RealmProxy", e);
        }
    }

    private static Object callStatic(Class<?> proxy, String name, Object... args) {
        for (Method method : proxy.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(proxy.getSimpleName() + " has no static " + name);
    }
}
