/*
 * Brings a Realm file's schema version up to date. execute turns version 0 into 1 and returns any
 * other version unchanged, which becomes the version Realm records.
 */
package com.lorvanix.db;

import com.lorvanix.util.Log;

import io.realm.Realm;
import io.realm.internal.Table;

/**
 * Handles Realm migrations.
 */
public class RealmMigration implements io.realm.RealmMigration {

	private static final String TAG = RealmMigration.class.getSimpleName();

	@Override
	public long execute(Realm realm, long version) {
		Log.info(TAG, "RealmMigration called. Current version: " + version);
		if (version == 0) {
			Log.info(TAG, "Clean install. Realm is of 1version");
			version = 1;
		}

		return version;
	}

	/**
	 * Returns -1 when no column has that name.
	 */
	private long getIndexForProperty(Table table, String name) {
		// Scans the columns in order; the first column whose name matches exactly gives its index.
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (table.getColumnName(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
