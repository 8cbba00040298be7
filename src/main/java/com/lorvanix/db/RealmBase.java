package com.lorvanix.db;

import android.content.Context;

import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;

import io.realm.Realm;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;

/**
 * Class responsible for managing Realm and it's migrations.
 */
public class RealmBase {
    public static final int DB_VERSION_CODE = 1;

    private static final String TAG = RealmBase.class.getSimpleName();

    /**
     * Runs the initial database setup once and migrates Realm if a migration is needed.
     * @param context context used to open Realm
     */
    public static void initRealm(Context context) {
        // First run only: open Realm, migrate the file, then record in prefs that setup is done.
        if(!SharedPrefsUtils.getDbInitialSetupDone()) {
            Realm realm = Realm.getInstance(context);
            migrateRealm(context);
            SharedPrefsUtils.setDbInitialSetupDone(true);
            realm.close();
        }
        Realm realm = null;
        try {
            // Opening Realm checks the schema. On RealmMigrationNeededException realm stays null,
            // the file is migrated, and finally skips close.
            realm = Realm.getInstance(context);
            if(realm == null) {
                return;
            }
        } catch (RealmMigrationNeededException x) {
            // migration needed, migrate realm
            Log.error("LorvanixTag", x.getClass().getSimpleName() + " was raised");
            migrateRealm(context);
        } finally {
            if(realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Start migration method
     * @param context context used to locate the Realm file
     */
    public static void migrateRealm(Context context) {
        // This must be the same file that Realm.getInstance(context) opens.
        File realmFile = new File(context.getFilesDir(), "default.realm");
        Realm.migrateRealmAtPath(realmFile.getAbsolutePath(), new RealmMigration());
    }
}
