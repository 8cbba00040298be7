/*
 * Stand-in for the Realm library: a migration step; Realm.migrateRealmAtPath stores the version
 * that execute returns.
 */
package io.realm;

public interface RealmMigration {

    long execute(Realm realm, long version);
}
