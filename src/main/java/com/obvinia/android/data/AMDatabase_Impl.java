/*
 * Implements the database's schema and DAO wiring for the persistence library. createOpenHelper
 * supplies a version-4 delegate: it creates all six tables on a fresh install and drops them on
 * request. On every open it turns on foreign keys and the change tracker. After migrations it
 * compares each table's layout on disk against the expected one. The tracker is given the same six
 * table names, so writes to them can reach observers. Each DAO getter builds its implementation
 * once per database object under a lock on this, and all callers then share that one DAO.
 */
package com.obvinia.android.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AMDatabase_Impl extends AMDatabase {
    /**
     * Cached DAOs; volatile so the unlocked first read in each getter sees either null or a fully
     * built object.
     */
    private volatile UserPackageDao _userPackageDao;
    private volatile PackageRecordDao _packageRecordDao;
    private volatile PublicKeyDao _publicKeyDao;
    private volatile MalwareFoundDao _malwareFoundDao;
    private volatile MalwareCategoryDao _malwareCategoryDao;
    private volatile FailedDeleteDao _failedDeleteDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the tables listed here can report changes to observers. A new table also needs
        // matching entries in createAllTables, dropAllTables, validateMigration and
        // clearAllTables.
        return new InvalidationTracker(this, "package_version","public_key","user_package","malware_found","malware_category","failed_delete");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(4) sets the schema version. A file on disk with a lower version goes through
        // the registered migrations and then validateMigration instead of createAllTables.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // package_version refers to public_key through pkey_id. With foreign keys enabled
                // in onOpen, a non-null pkey_id must name an existing public_key row. With NO
                // ACTION, a public_key row that is still referenced cannot be deleted.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `package_version` (`version_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pkey_id` INTEGER, `apk_name` TEXT, `label` TEXT, `whitelist` INTEGER NOT NULL, `apk_version` INTEGER NOT NULL, `sha` TEXT, `installer` TEXT, `file_size` INTEGER, `deleted` INTEGER NOT NULL, `malware_category` TEXT, FOREIGN KEY(`pkey_id`) REFERENCES `public_key`(`pkey_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                // An index that starts with pkey_id lets SQLite find the rows that refer to a
                // given public_key without scanning the whole table.
                _db.execSQL("CREATE  INDEX `index_package_version_pkey_id_version_id` ON `package_version` (`pkey_id`, `version_id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `public_key` (`pkey_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sha` TEXT NOT NULL, `public_key` BLOB NOT NULL, `subject` TEXT, `issuer` TEXT, `serial_number` TEXT, `deleted` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `user_package` (`apk_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `apk_name` TEXT NOT NULL, `whitelist` INTEGER NOT NULL, `apk_version` INTEGER NOT NULL, `sha` TEXT, `public_key` BLOB, `pkey_sha` TEXT, `source` TEXT, `label` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `malware_found` (`found_id` INTEGER NOT NULL, `file_name` TEXT NOT NULL, `apk_name` TEXT, `apk_version` INTEGER NOT NULL, `sha` TEXT NOT NULL, `certificate` TEXT, PRIMARY KEY(`found_id`))");
                // MIGRATION_1_2 declares malcat_id inline as INTEGER PRIMARY KEY NOT NULL, while
                // this form uses a table-level key. Both report the same type, not-null flag and
                // key position, which is what validateMigration compares.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `malware_category` (`malcat_id` INTEGER NOT NULL, `category` TEXT NOT NULL, PRIMARY KEY(`malcat_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `failed_delete` (`file_name` TEXT NOT NULL, PRIMARY KEY(`file_name`))");
                // room_master_table keeps a single row under a fixed id holding the schema
                // identity string; INSERT OR REPLACE overwrites that row on each run instead of
                // adding a second one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b6d6a3328482d0be4f81c22270668605\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // package_version is dropped before public_key, whose rows it references, so
                // dropping the referenced table cannot hit a foreign-key violation.
                _db.execSQL("DROP TABLE IF EXISTS `package_version`");
                _db.execSQL("DROP TABLE IF EXISTS `public_key`");
                _db.execSQL("DROP TABLE IF EXISTS `user_package`");
                _db.execSQL("DROP TABLE IF EXISTS `malware_found`");
                _db.execSQL("DROP TABLE IF EXISTS `malware_category`");
                _db.execSQL("DROP TABLE IF EXISTS `failed_delete`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks holds the callbacks given when the database was built and is null
                // when none were added; each one is notified in list order.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored first so that the tracker setup and the callbacks below
                // run against an open database.
                mDatabase = _db;
                // SQLite turns foreign keys off by default for each connection, so this must run
                // on every open for the package_version reference to be enforced.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Prepares change tracking on this connection for the tables named in
                // createInvalidationTracker.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Builds the expected layout of each table and compares it with what is read from
                // the file, one table at a time. The first mismatch throws with both layouts in
                // the message, and the exception ends the open.
                final HashMap<String, TableInfo.Column> _columnsPackageVersion = new HashMap<String, TableInfo.Column>(11);
                // Column arguments are name, declared type, not-null flag and primary-key
                // position; a position of 0 means the column is not part of the key.
                _columnsPackageVersion.put("version_id", new TableInfo.Column("version_id", "INTEGER", true, 1));
                _columnsPackageVersion.put("pkey_id", new TableInfo.Column("pkey_id", "INTEGER", false, 0));
                _columnsPackageVersion.put("apk_name", new TableInfo.Column("apk_name", "TEXT", false, 0));
                _columnsPackageVersion.put("label", new TableInfo.Column("label", "TEXT", false, 0));
                _columnsPackageVersion.put("whitelist", new TableInfo.Column("whitelist", "INTEGER", true, 0));
                _columnsPackageVersion.put("apk_version", new TableInfo.Column("apk_version", "INTEGER", true, 0));
                _columnsPackageVersion.put("sha", new TableInfo.Column("sha", "TEXT", false, 0));
                _columnsPackageVersion.put("installer", new TableInfo.Column("installer", "TEXT", false, 0));
                _columnsPackageVersion.put("file_size", new TableInfo.Column("file_size", "INTEGER", false, 0));
                _columnsPackageVersion.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
                // Nullable to match the column that MIGRATION_1_2 adds with a plain ALTER TABLE; a
                // NOT NULL here would fail every migrated file.
                _columnsPackageVersion.put("malware_category", new TableInfo.Column("malware_category", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPackageVersion = new HashSet<TableInfo.ForeignKey>(1);
                // Arguments follow the FOREIGN KEY clause in createAllTables: referenced table,
                // delete action, update action, local columns, then referenced columns.
                _foreignKeysPackageVersion.add(new TableInfo.ForeignKey("public_key", "NO ACTION", "NO ACTION", Arrays.asList("pkey_id"), Arrays.asList("pkey_id")));
                final HashSet<TableInfo.Index> _indicesPackageVersion = new HashSet<TableInfo.Index>(1);
                // The index is checked with its name, its uniqueness flag and its ordered column
                // list, so swapping pkey_id and version_id would fail validation.
                _indicesPackageVersion.add(new TableInfo.Index("index_package_version_pkey_id_version_id", false, Arrays.asList("pkey_id", "version_id")));
                final TableInfo _infoPackageVersion = new TableInfo("package_version", _columnsPackageVersion, _foreignKeysPackageVersion, _indicesPackageVersion);
                // TableInfo.read describes the table as it exists on disk, so a migration that
                // leaves out a column, a NOT NULL or the index is caught here.
                final TableInfo _existingPackageVersion = TableInfo.read(_db, "package_version");
                if (! _infoPackageVersion.equals(_existingPackageVersion)) {
                    throw new IllegalStateException("Migration didn't properly handle package_version(com.obvinia.android.data.PackageVersion).\n"
                            + " Expected:\n" + _infoPackageVersion + "\n"
                            + " Found:\n" + _existingPackageVersion);
                }
                final HashMap<String, TableInfo.Column> _columnsPublicKey = new HashMap<String, TableInfo.Column>(7);
                _columnsPublicKey.put("pkey_id", new TableInfo.Column("pkey_id", "INTEGER", true, 1));
                _columnsPublicKey.put("sha", new TableInfo.Column("sha", "TEXT", true, 0));
                _columnsPublicKey.put("public_key", new TableInfo.Column("public_key", "BLOB", true, 0));
                _columnsPublicKey.put("subject", new TableInfo.Column("subject", "TEXT", false, 0));
                _columnsPublicKey.put("issuer", new TableInfo.Column("issuer", "TEXT", false, 0));
                _columnsPublicKey.put("serial_number", new TableInfo.Column("serial_number", "TEXT", false, 0));
                _columnsPublicKey.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPublicKey = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPublicKey = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPublicKey = new TableInfo("public_key", _columnsPublicKey, _foreignKeysPublicKey, _indicesPublicKey);
                final TableInfo _existingPublicKey = TableInfo.read(_db, "public_key");
                if (! _infoPublicKey.equals(_existingPublicKey)) {
                    throw new IllegalStateException("Migration didn't properly handle public_key(com.obvinia.android.data.PublicKey).\n"
                            + " Expected:\n" + _infoPublicKey + "\n"
                            + " Found:\n" + _existingPublicKey);
                }
                // label is nullable because MIGRATION_3_4 adds it without NOT NULL; declaring it
                // NOT NULL here would make every migrated file fail this check.
                final HashMap<String, TableInfo.Column> _columnsUserPackage = new HashMap<String, TableInfo.Column>(9);
                _columnsUserPackage.put("apk_id", new TableInfo.Column("apk_id", "INTEGER", true, 1));
                _columnsUserPackage.put("apk_name", new TableInfo.Column("apk_name", "TEXT", true, 0));
                _columnsUserPackage.put("whitelist", new TableInfo.Column("whitelist", "INTEGER", true, 0));
                _columnsUserPackage.put("apk_version", new TableInfo.Column("apk_version", "INTEGER", true, 0));
                _columnsUserPackage.put("sha", new TableInfo.Column("sha", "TEXT", false, 0));
                _columnsUserPackage.put("public_key", new TableInfo.Column("public_key", "BLOB", false, 0));
                _columnsUserPackage.put("pkey_sha", new TableInfo.Column("pkey_sha", "TEXT", false, 0));
                _columnsUserPackage.put("source", new TableInfo.Column("source", "TEXT", false, 0));
                _columnsUserPackage.put("label", new TableInfo.Column("label", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysUserPackage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUserPackage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUserPackage = new TableInfo("user_package", _columnsUserPackage, _foreignKeysUserPackage, _indicesUserPackage);
                final TableInfo _existingUserPackage = TableInfo.read(_db, "user_package");
                if (! _infoUserPackage.equals(_existingUserPackage)) {
                    throw new IllegalStateException("Migration didn't properly handle user_package(com.obvinia.android.data.UserPackage).\n"
                            + " Expected:\n" + _infoUserPackage + "\n"
                            + " Found:\n" + _existingUserPackage);
                }
                final HashMap<String, TableInfo.Column> _columnsMalwareFound = new HashMap<String, TableInfo.Column>(6);
                _columnsMalwareFound.put("found_id", new TableInfo.Column("found_id", "INTEGER", true, 1));
                _columnsMalwareFound.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 0));
                _columnsMalwareFound.put("apk_name", new TableInfo.Column("apk_name", "TEXT", false, 0));
                _columnsMalwareFound.put("apk_version", new TableInfo.Column("apk_version", "INTEGER", true, 0));
                _columnsMalwareFound.put("sha", new TableInfo.Column("sha", "TEXT", true, 0));
                _columnsMalwareFound.put("certificate", new TableInfo.Column("certificate", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMalwareFound = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMalwareFound = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMalwareFound = new TableInfo("malware_found", _columnsMalwareFound, _foreignKeysMalwareFound, _indicesMalwareFound);
                final TableInfo _existingMalwareFound = TableInfo.read(_db, "malware_found");
                if (! _infoMalwareFound.equals(_existingMalwareFound)) {
                    throw new IllegalStateException("Migration didn't properly handle malware_found(com.obvinia.android.data.MalwareFound).\n"
                            + " Expected:\n" + _infoMalwareFound + "\n"
                            + " Found:\n" + _existingMalwareFound);
                }
                // Expects two columns; MIGRATION_1_2 creates the table with exactly these two, so
                // a file migrated from version 1 passes.
                final HashMap<String, TableInfo.Column> _columnsMalwareCategory = new HashMap<String, TableInfo.Column>(2);
                _columnsMalwareCategory.put("malcat_id", new TableInfo.Column("malcat_id", "INTEGER", true, 1));
                _columnsMalwareCategory.put("category", new TableInfo.Column("category", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMalwareCategory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMalwareCategory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMalwareCategory = new TableInfo("malware_category", _columnsMalwareCategory, _foreignKeysMalwareCategory, _indicesMalwareCategory);
                final TableInfo _existingMalwareCategory = TableInfo.read(_db, "malware_category");
                if (! _infoMalwareCategory.equals(_existingMalwareCategory)) {
                    throw new IllegalStateException("Migration didn't properly handle malware_category(com.obvinia.android.data.MalwareCategory).\n"
                            + " Expected:\n" + _infoMalwareCategory + "\n"
                            + " Found:\n" + _existingMalwareCategory);
                }
                // The file name is the only column and also the key, so inserting a second row
                // with the same name conflicts with the first.
                final HashMap<String, TableInfo.Column> _columnsFailedDelete = new HashMap<String, TableInfo.Column>(1);
                _columnsFailedDelete.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFailedDelete = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFailedDelete = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFailedDelete = new TableInfo("failed_delete", _columnsFailedDelete, _foreignKeysFailedDelete, _indicesFailedDelete);
                final TableInfo _existingFailedDelete = TableInfo.read(_db, "failed_delete");
                if (! _infoFailedDelete.equals(_existingFailedDelete)) {
                    throw new IllegalStateException("Migration didn't properly handle failed_delete(com.obvinia.android.data.FailedToDelete).\n"
                            + " Expected:\n" + _infoFailedDelete + "\n"
                            + " Found:\n" + _existingFailedDelete);
                }
            }
        }, "b6d6a3328482d0be4f81c22270668605", "2ea335d9893328738c62ef3ce030a955");
        // The helper is built from the configuration's name and factory, so the name given to the
        // database builder decides which file is opened.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Empties every table, package_version before the public_key rows it refers to. The
     * persistence library requires it; the app does not call it.
     */
    @Override
    public void clearAllTables() {
        // Takes the writable connection first so that all six deletes run inside one transaction.
        // If any delete throws, endTransaction runs without setTransactionSuccessful and every
        // delete is rolled back.
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            _db.execSQL("DELETE FROM `package_version`");
            _db.execSQL("DELETE FROM `public_key`");
            _db.execSQL("DELETE FROM `user_package`");
            _db.execSQL("DELETE FROM `malware_found`");
            _db.execSQL("DELETE FROM `malware_category`");
            _db.execSQL("DELETE FROM `failed_delete`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Double-checked lazy creation: the unlocked read handles the common case, and the second
     * check under the lock keeps two threads from each building an implementation. The other five
     * getters follow the same steps.
     */
    @Override
    public PublicKeyDao publicKeyDao() {
        if (_publicKeyDao != null) {
            return _publicKeyDao;
        } else {
            synchronized(this) {
                if(_publicKeyDao == null) {
                    _publicKeyDao = new PublicKeyDaoImpl(this);
                }
                return _publicKeyDao;
            }
        }
    }

    @Override
    public MalwareFoundDao malwareFoundDao() {
        if (_malwareFoundDao != null) {
            return _malwareFoundDao;
        } else {
            synchronized(this) {
                if(_malwareFoundDao == null) {
                    _malwareFoundDao = new MalwareFoundDaoImpl(this);
                }
                return _malwareFoundDao;
            }
        }
    }

    @Override
    public MalwareCategoryDao malwareCategoryDao() {
        if (_malwareCategoryDao != null) {
            return _malwareCategoryDao;
        } else {
            synchronized(this) {
                if(_malwareCategoryDao == null) {
                    _malwareCategoryDao = new MalwareCategoryDaoImpl(this);
                }
                return _malwareCategoryDao;
            }
        }
    }

    @Override
    public FailedDeleteDao failedDeleteDao() {
        if (_failedDeleteDao != null) {
            return _failedDeleteDao;
        } else {
            synchronized(this) {
                if(_failedDeleteDao == null) {
                    _failedDeleteDao = new FailedDeleteDaoImpl(this);
                }
                return _failedDeleteDao;
            }
        }
    }

    @Override
    public UserPackageDao userPackageDao() {
        if (_userPackageDao != null) {
            return _userPackageDao;
        } else {
            synchronized(this) {
                if(_userPackageDao == null) {
                    _userPackageDao = new UserPackageDaoImpl(this);
                }
                return _userPackageDao;
            }
        }
    }

    @Override
    public PackageRecordDao packageRecordDao() {
        if (_packageRecordDao != null) {
            return _packageRecordDao;
        } else {
            synchronized(this) {
                if(_packageRecordDao == null) {
                    // The implementation receives this database, so it works through the same open
                    // helper and change tracker that are set up above.
                    _packageRecordDao = new PackageRecordDaoImpl(this);
                }
                return _packageRecordDao;
            }
        }
    }
}
