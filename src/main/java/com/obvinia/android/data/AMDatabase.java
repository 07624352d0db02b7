/*
 * Holds the app's Room database "am_database" as a lazily built, process-wide singleton and
 * exposes one abstract DAO accessor per data group. getInstance builds it on first use with three
 * migrations registered, so a file at version 1, 2 or 3 is upgraded one step at a time to the
 * current schema. columnExists lets those migrations add columns only when they are absent.
 * peekInstance reads the same shared field without building it, so it returns null until
 * getInstance has run once.
 */
package com.obvinia.android.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * Database backed by SQLite.
 */
public abstract class AMDatabase extends RoomDatabase {
    /**
     * Class.toString yields "class " followed by the full class name, so log lines carry that
     * prefix.
     */
    public static final String TAG = AMDatabase.class.toString();
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile AMDatabase instance;

    public abstract UserPackageDao userPackageDao();

    public abstract PackageRecordDao packageRecordDao();

    public abstract PublicKeyDao publicKeyDao();

    public abstract MalwareFoundDao malwareFoundDao();

    public abstract MalwareCategoryDao malwareCategoryDao();

    public abstract FailedDeleteDao failedDeleteDao();

    /**
     * Adds the malware_category table and the matching package_version column.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `malware_category` (`malcat_id` INTEGER PRIMARY KEY NOT NULL, `category` TEXT NOT NULL)");
            // ALTER TABLE ADD COLUMN fails when the column already exists, so the check keeps this
            // step from failing on a table that already has the column.
            if (!columnExists(database, "package_version", "malware_category")) {
                database.execSQL("ALTER TABLE `package_version` add column malware_category TEXT");
            }
        }
    };
    /**
     * Creates the failed_delete table keyed by file name; IF NOT EXISTS makes the step harmless
     * when the table is already there.
     */
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `failed_delete` (`file_name` TEXT PRIMARY KEY NOT NULL)");
        }
    };
    /**
     * Adds a nullable label column to package_version and to user_package, each only if it is
     * missing.
     */
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            if (!columnExists(database, "package_version", "label")) {
                database.execSQL("ALTER TABLE `package_version` add column label TEXT");
            }
            if (!columnExists(database, "user_package", "label")) {
                database.execSQL("ALTER TABLE `user_package` add column label TEXT");
            }
        }
    };

    /**
     * Checks whether the given table has a column with the given name.
     */
    private static boolean columnExists(SupportSQLiteDatabase database, String table, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = database.query(String.format("PRAGMA table_info(%s)", table), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (columnName.equalsIgnoreCase(cursor.getString(1))) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "columnExists", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static AMDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AMDatabase.class) {
                if (instance == null) {
                    // The application context is kept so the singleton does not hold on to an
                    // activity. Migrations chain 1 to 2, 2 to 3 and 3 to 4, so a version-1 file
                    // runs all three in that order.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AMDatabase.class, "am_database")
                            .addMigrations(MIGRATION_1_2)
                            .addMigrations(MIGRATION_2_3)
                            .addMigrations(MIGRATION_3_4)
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the instance without creating it.
     */
    public static AMDatabase peekInstance() {
        return instance;
    }

    public static boolean isVersion2(int version) {
        return version == 2;
    }

    public static boolean isVersion3(int version) {
        return version == 3;
    }
}
