/*
 * Stand-in for the Realm library: thrown by Realm.getInstance when a stored table does not match
 * its model class (the proxy's validateTable rejects it).
 */
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String path, String detail) {
        super("Migration is needed for " + path + ": " + detail);
    }
}
