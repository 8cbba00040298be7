/*
 * Stand-in for the Realm library (not served by any registry): the column types that the
 * checked-in RealmProxy classes create and check.
 */
package io.realm.internal;

public enum ColumnType {
    STRING,
    BOOLEAN,
    DOUBLE
}
