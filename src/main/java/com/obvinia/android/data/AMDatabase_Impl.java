package com.obvinia.android.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AMDatabase_Impl extends AMDatabase {
    /**
     * The DAOs are created lazily. The fields are volatile so that the unlocked first read in each
     * getter sees a fully built object.
     */
    private volatile UserPackageDao _userPackageDao;
    private volatile PackageRecordDao _packageVersionDao;
    private volatile PublicKeyDao _publicKeyDao;
    private volatile MalwareFoundDao _malwareFoundDao;
    private volatile MalwareCategoryDao _malwareCategoryDao;
    private volatile FailedDeleteDao _failedDeleteDao;

    @Override
    protected a.a.b.b.d d() {
        // Lists every table this database owns. This list must match the tables created and
        // dropped below.
        return new a.a.b.b.d(this, "package_version","public_key","user_package","malware_found","malware_category","failed_delete");
    }

    @Override
    protected a.a.b.a.c e(a.a.b.b.a_2 configuration) {
        // The 4 here is the schema version. It must match the last migration target in AMDatabase.
        final a.a.b.b.h _openCallback = new a.a.b.b.h(configuration, new a.a.b.b.h.a_2(4) {
            @Override
            public void a(a.a.b.a.b_2 _db) {
                // This creation script gives the full version 4 schema in one pass. It must yield
                // exactly the columns, keys and index that the checks below expect. Otherwise a
                // fresh install would fail the same checks as a bad migration.
                _db.h("CREATE TABLE IF NOT EXISTS `package_version` (`version_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pkey_id` INTEGER, `apk_name` TEXT, `label` TEXT, `whitelist` INTEGER NOT NULL, `apk_version` INTEGER NOT NULL, `sha` TEXT, `installer` TEXT, `file_size` INTEGER, `deleted` INTEGER NOT NULL, `malware_category` TEXT, FOREIGN KEY(`pkey_id`) REFERENCES `public_key`(`pkey_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                _db.h("CREATE  INDEX `index_package_version_pkey_id_version_id` ON `package_version` (`pkey_id`, `version_id`)");
                _db.h("CREATE TABLE IF NOT EXISTS `public_key` (`pkey_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sha` TEXT NOT NULL, `public_key` BLOB NOT NULL, `subject` TEXT, `issuer` TEXT, `serial_number` TEXT, `deleted` INTEGER NOT NULL)");
                _db.h("CREATE TABLE IF NOT EXISTS `user_package` (`apk_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `apk_name` TEXT NOT NULL, `whitelist` INTEGER NOT NULL, `apk_version` INTEGER NOT NULL, `sha` TEXT, `public_key` BLOB, `pkey_sha` TEXT, `source` TEXT, `label` TEXT)");
                _db.h("CREATE TABLE IF NOT EXISTS `malware_found` (`found_id` INTEGER NOT NULL, `file_name` TEXT NOT NULL, `apk_name` TEXT, `apk_version` INTEGER NOT NULL, `sha` TEXT NOT NULL, `certificate` TEXT, PRIMARY KEY(`found_id`))");
                _db.h("CREATE TABLE IF NOT EXISTS `malware_category` (`malcat_id` INTEGER NOT NULL, `category` TEXT NOT NULL, PRIMARY KEY(`malcat_id`))");
                _db.h("CREATE TABLE IF NOT EXISTS `failed_delete` (`file_name` TEXT NOT NULL, PRIMARY KEY(`file_name`))");
                // Stores the schema hash under id 42. It must stay the same as the first hash
                // string passed at the end of this callback.
                _db.h("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.h("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b6d6a3328482d0be4f81c22270668605\")");
            }

            @Override
            public void b(a.a.b.a.b_2 _db) {
                // Drops every table listed above. Adding a table means adding its drop here too.
                _db.h("DROP TABLE IF EXISTS `package_version`");
                _db.h("DROP TABLE IF EXISTS `public_key`");
                _db.h("DROP TABLE IF EXISTS `user_package`");
                _db.h("DROP TABLE IF EXISTS `malware_found`");
                _db.h("DROP TABLE IF EXISTS `malware_category`");
                _db.h("DROP TABLE IF EXISTS `failed_delete`");
            }

            @Override
            protected void c(a.a.b.a.b_2 _db) {
                if (f_2 != null) {
                    for (int _i = 0, _size = f_2.size(); _i < _size; _i++) {
                        f_2.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(a.a.b.a.b_2 _db) {
                a_5 = _db;
                // Foreign keys are off by default in SQLite. They are turned on for every
                // connection, so the package_version to public_key reference is enforced.
                _db.h("PRAGMA foreign_keys = ON");
                k(_db);
                if (f_2 != null) {
                    for (int _i = 0, _size = f_2.size(); _i < _size; _i++) {
                        f_2.get(_i).b(_db);
                    }
                }
            }

            @Override
            protected void e(a.a.b.a.b_2 _db) {
                // Each block below builds the expected layout of one table and compares it with
                // the table actually in the file. A mismatch throws, which stops the database from
                // opening. The column name, type, NOT NULL flag and primary key position must all
                // match the creation script and the migrations. For example, a migration that
                // added label as TEXT NOT NULL would differ from the expected nullable TEXT and
                // fail here.
                final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsPackageVersion = new HashMap<String, a.a.b.b.l.a_2.a_3>(11);
                _columnsPackageVersion.put("version_id", new a.a.b.b.l.a_2.a_3("version_id", "INTEGER", true, 1));
                _columnsPackageVersion.put("pkey_id", new a.a.b.b.l.a_2.a_3("pkey_id", "INTEGER", false, 0));
                _columnsPackageVersion.put("apk_name", new a.a.b.b.l.a_2.a_3("apk_name", "TEXT", false, 0));
                _columnsPackageVersion.put("label", new a.a.b.b.l.a_2.a_3("label", "TEXT", false, 0));
                _columnsPackageVersion.put("whitelist", new a.a.b.b.l.a_2.a_3("whitelist", "INTEGER", true, 0));
                _columnsPackageVersion.put("apk_version", new a.a.b.b.l.a_2.a_3("apk_version", "INTEGER", true, 0));
                _columnsPackageVersion.put("sha", new a.a.b.b.l.a_2.a_3("sha", "TEXT", false, 0));
                _columnsPackageVersion.put("installer", new a.a.b.b.l.a_2.a_3("installer", "TEXT", false, 0));
                _columnsPackageVersion.put("file_size", new a.a.b.b.l.a_2.a_3("file_size", "INTEGER", false, 0));
                _columnsPackageVersion.put("deleted", new a.a.b.b.l.a_2.a_3("deleted", "INTEGER", true, 0));
                _columnsPackageVersion.put("malware_category", new a.a.b.b.l.a_2.a_3("malware_category", "TEXT", false, 0));
                final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysPackageVersion = new HashSet<a.a.b.b.l.a_2.b_2>(1);
                // The expected foreign key on pkey_id, with NO ACTION for both update and delete,
                // must match the creation script.
                _foreignKeysPackageVersion.add(new a.a.b.b.l.a_2.b_2("public_key", "NO ACTION", "NO ACTION", Arrays.asList("pkey_id"), Arrays.asList("pkey_id")));
                final HashSet<a.a.b.b.l.a_2.d> _indicesPackageVersion = new HashSet<a.a.b.b.l.a_2.d>(1);
                // The two-column index is expected only on package_version. The migrations never
                // create it, so databases upgraded from older versions must already have it.
                _indicesPackageVersion.add(new a.a.b.b.l.a_2.d("index_package_version_pkey_id_version_id", false, Arrays.asList("pkey_id", "version_id")));
                final a.a.b.b.l.a_2 _infoPackageVersion = new a.a.b.b.l.a_2("package_version", _columnsPackageVersion, _foreignKeysPackageVersion, _indicesPackageVersion);
                final a.a.b.b.l.a_2 _existingPackageVersion = a.a.b.b.l.a_2.a(_db, "package_version");
                if (! _infoPackageVersion.equals(_existingPackageVersion)) {
                    throw new IllegalStateException("Migration didn't properly handle package_version(com.obvinia.android.data.PackageVersion).\n"
                            + " Expected:\n" + _infoPackageVersion + "\n"
                            + " Found:\n" + _existingPackageVersion);
                }
                // public_key is expected to have no foreign keys and no indices.
                final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsPublicKey = new HashMap<String, a.a.b.b.l.a_2.a_3>(7);
                _columnsPublicKey.put("pkey_id", new a.a.b.b.l.a_2.a_3("pkey_id", "INTEGER", true, 1));
                _columnsPublicKey.put("sha", new a.a.b.b.l.a_2.a_3("sha", "TEXT", true, 0));
                _columnsPublicKey.put("public_key", new a.a.b.b.l.a_2.a_3("public_key", "BLOB", true, 0));
                _columnsPublicKey.put("subject", new a.a.b.b.l.a_2.a_3("subject", "TEXT", false, 0));
                _columnsPublicKey.put("issuer", new a.a.b.b.l.a_2.a_3("issuer", "TEXT", false, 0));
                _columnsPublicKey.put("serial_number", new a.a.b.b.l.a_2.a_3("serial_number", "TEXT", false, 0));
                _columnsPublicKey.put("deleted", new a.a.b.b.l.a_2.a_3("deleted", "INTEGER", true, 0));
                final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysPublicKey = new HashSet<a.a.b.b.l.a_2.b_2>(0);
                final HashSet<a.a.b.b.l.a_2.d> _indicesPublicKey = new HashSet<a.a.b.b.l.a_2.d>(0);
                final a.a.b.b.l.a_2 _infoPublicKey = new a.a.b.b.l.a_2("public_key", _columnsPublicKey, _foreignKeysPublicKey, _indicesPublicKey);
                final a.a.b.b.l.a_2 _existingPublicKey = a.a.b.b.l.a_2.a(_db, "public_key");
                if (! _infoPublicKey.equals(_existingPublicKey)) {
                    throw new IllegalStateException("Migration didn't properly handle public_key(com.obvinia.android.data.PublicKey).\n"
                            + " Expected:\n" + _infoPublicKey + "\n"
                            + " Found:\n" + _existingPublicKey);
                }
                final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsUserPackage = new HashMap<String, a.a.b.b.l.a_2.a_3>(9);
                _columnsUserPackage.put("apk_id", new a.a.b.b.l.a_2.a_3("apk_id", "INTEGER", true, 1));
                _columnsUserPackage.put("apk_name", new a.a.b.b.l.a_2.a_3("apk_name", "TEXT", true, 0));
                _columnsUserPackage.put("whitelist", new a.a.b.b.l.a_2.a_3("whitelist", "INTEGER", true, 0));
                _columnsUserPackage.put("apk_version", new a.a.b.b.l.a_2.a_3("apk_version", "INTEGER", true, 0));
                _columnsUserPackage.put("sha", new a.a.b.b.l.a_2.a_3("sha", "TEXT", false, 0));
                _columnsUserPackage.put("public_key", new a.a.b.b.l.a_2.a_3("public_key", "BLOB", false, 0));
                _columnsUserPackage.put("pkey_sha", new a.a.b.b.l.a_2.a_3("pkey_sha", "TEXT", false, 0));
                _columnsUserPackage.put("source", new a.a.b.b.l.a_2.a_3("source", "TEXT", false, 0));
                _columnsUserPackage.put("label", new a.a.b.b.l.a_2.a_3("label", "TEXT", false, 0));
                final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysUserPackage = new HashSet<a.a.b.b.l.a_2.b_2>(0);
                final HashSet<a.a.b.b.l.a_2.d> _indicesUserPackage = new HashSet<a.a.b.b.l.a_2.d>(0);
                final a.a.b.b.l.a_2 _infoUserPackage = new a.a.b.b.l.a_2("user_package", _columnsUserPackage, _foreignKeysUserPackage, _indicesUserPackage);
                final a.a.b.b.l.a_2 _existingUserPackage = a.a.b.b.l.a_2.a(_db, "user_package");
                if (! _infoUserPackage.equals(_existingUserPackage)) {
                    throw new IllegalStateException("Migration didn't properly handle user_package(com.obvinia.android.data.UserPackage).\n"
                            + " Expected:\n" + _infoUserPackage + "\n"
                            + " Found:\n" + _existingUserPackage);
                }
                // found_id is a declared primary key here but is not AUTOINCREMENT, unlike the ids
                // of the package tables.
                final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsMalwareFound = new HashMap<String, a.a.b.b.l.a_2.a_3>(6);
                _columnsMalwareFound.put("found_id", new a.a.b.b.l.a_2.a_3("found_id", "INTEGER", true, 1));
                _columnsMalwareFound.put("file_name", new a.a.b.b.l.a_2.a_3("file_name", "TEXT", true, 0));
                _columnsMalwareFound.put("apk_name", new a.a.b.b.l.a_2.a_3("apk_name", "TEXT", false, 0));
                _columnsMalwareFound.put("apk_version", new a.a.b.b.l.a_2.a_3("apk_version", "INTEGER", true, 0));
                _columnsMalwareFound.put("sha", new a.a.b.b.l.a_2.a_3("sha", "TEXT", true, 0));
                _columnsMalwareFound.put("certificate", new a.a.b.b.l.a_2.a_3("certificate", "TEXT", false, 0));
                final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysMalwareFound = new HashSet<a.a.b.b.l.a_2.b_2>(0);
                final HashSet<a.a.b.b.l.a_2.d> _indicesMalwareFound = new HashSet<a.a.b.b.l.a_2.d>(0);
                final a.a.b.b.l.a_2 _infoMalwareFound = new a.a.b.b.l.a_2("malware_found", _columnsMalwareFound, _foreignKeysMalwareFound, _indicesMalwareFound);
                final a.a.b.b.l.a_2 _existingMalwareFound = a.a.b.b.l.a_2.a(_db, "malware_found");
                if (! _infoMalwareFound.equals(_existingMalwareFound)) {
                    throw new IllegalStateException("Migration didn't properly handle malware_found(com.obvinia.android.data.MalwareFound).\n"
                            + " Expected:\n" + _infoMalwareFound + "\n"
                            + " Found:\n" + _existingMalwareFound);
                }
                // Matches the table made by MIGRATION_1_2, where malcat_id is the primary key and
                // category is required.
                final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsMalwareCategory = new HashMap<String, a.a.b.b.l.a_2.a_3>(2);
                _columnsMalwareCategory.put("malcat_id", new a.a.b.b.l.a_2.a_3("malcat_id", "INTEGER", true, 1));
                _columnsMalwareCategory.put("category", new a.a.b.b.l.a_2.a_3("category", "TEXT", true, 0));
                final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysMalwareCategory = new HashSet<a.a.b.b.l.a_2.b_2>(0);
                final HashSet<a.a.b.b.l.a_2.d> _indicesMalwareCategory = new HashSet<a.a.b.b.l.a_2.d>(0);
                final a.a.b.b.l.a_2 _infoMalwareCategory = new a.a.b.b.l.a_2("malware_category", _columnsMalwareCategory, _foreignKeysMalwareCategory, _indicesMalwareCategory);
                final a.a.b.b.l.a_2 _existingMalwareCategory = a.a.b.b.l.a_2.a(_db, "malware_category");
                if (! _infoMalwareCategory.equals(_existingMalwareCategory)) {
                    throw new IllegalStateException("Migration didn't properly handle malware_category(com.obvinia.android.data.MalwareCategory).\n"
                            + " Expected:\n" + _infoMalwareCategory + "\n"
                            + " Found:\n" + _existingMalwareCategory);
                }
                // The single text column is also the primary key, so a file name can appear at
                // most once.
                final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsFailedDelete = new HashMap<String, a.a.b.b.l.a_2.a_3>(1);
                _columnsFailedDelete.put("file_name", new a.a.b.b.l.a_2.a_3("file_name", "TEXT", true, 1));
                final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysFailedDelete = new HashSet<a.a.b.b.l.a_2.b_2>(0);
                final HashSet<a.a.b.b.l.a_2.d> _indicesFailedDelete = new HashSet<a.a.b.b.l.a_2.d>(0);
                final a.a.b.b.l.a_2 _infoFailedDelete = new a.a.b.b.l.a_2("failed_delete", _columnsFailedDelete, _foreignKeysFailedDelete, _indicesFailedDelete);
                final a.a.b.b.l.a_2 _existingFailedDelete = a.a.b.b.l.a_2.a(_db, "failed_delete");
                if (! _infoFailedDelete.equals(_existingFailedDelete)) {
                    throw new IllegalStateException("Migration didn't properly handle failed_delete(com.obvinia.android.data.FailedToDelete).\n"
                            + " Expected:\n" + _infoFailedDelete + "\n"
                            + " Found:\n" + _existingFailedDelete);
                }
            }
        }, "b6d6a3328482d0be4f81c22270668605", "2ea335d9893328738c62ef3ce030a955");
        final a.a.b.a.c.b_2 _sqliteConfig = a.a.b.a.c.b_2.a(configuration.b)
                .c(configuration.c)
                .b(_openCallback)
                .a();
        return configuration.a.a(_sqliteConfig);
    }

    @Override
    public PublicKeyDao publicKeyDao() {
        // This is the fast path that skips the lock once the DAO exists. The same pattern repeats
        // in each getter below.
        if (_publicKeyDao != null) {
            return _publicKeyDao;
        } else {
            // The check is repeated inside the lock, so two threads that both saw null still
            // create only one instance.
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
        if (_packageVersionDao != null) {
            return _packageVersionDao;
        } else {
            synchronized(this) {
                if(_packageVersionDao == null) {
                    _packageVersionDao = new PackageVersionDaoImpl2(this);
                }
                return _packageVersionDao;
            }
        }
    }
}
