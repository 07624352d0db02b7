/*
 * Reads and writes rows of the package_version table through Room, mapping each row to a
 * PackageRecord. The constructor builds an insertion adapter, an update adapter and several shared
 * statements on the same RoomDatabase. Each method then does one of two things: it runs a one-off
 * RoomSQLiteQuery and maps the Cursor rows, or it borrows a shared statement, binds it and
 * executes it inside a transaction. The readers map the label, installer and file_size columns
 * back to the same fields the insert bindings took them from. findSignature also joins public_key
 * on pkey_id, which ties a package row to a stored key.
 */
package com.obvinia.android.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class PackageRecordDaoImpl implements PackageRecordDao {
  /**
   * The one database that every adapter and statement below is compiled against, and on which
   * every query and transaction runs.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole PackageRecord with INSERT OR REPLACE; insert() is its caller here.
   */
  private final EntityInsertionAdapter<PackageRecord> __insertionAdapterOfPackageRecord;

  /**
   * Rewrites every column of a row found by version_id; UPDATE OR ABORT makes a constraint
   * violation fail that statement instead of replacing other rows.
   */
  private final EntityDeletionOrUpdateAdapter<PackageRecord> __updateAdapterOfPackageRecord;

  /**
   * Each SharedSQLiteStatement holds one fixed SQL string and hands out its compiled statement
   * through acquire(); the caller binds, executes and then must give it back with release() so
   * later calls can reuse it.
   */
  private final SharedSQLiteStatement __markDeletedStatement;

  /**
   * Touches only rows still at 0, so rows already flagged keep their value.
   */
  private final SharedSQLiteStatement __markAllDeletedStatement;

  /**
   * Relinks one package row, chosen by version_id, to a different pkey_id; updatePkeyId() binds
   * the new id first and the version_id second.
   */
  private final SharedSQLiteStatement __updatePkeyStatement;

  /**
   * Matches on both apk_name and apk_version, so every row with that exact name and version gets
   * the new whitelist and malware_category.
   */
  private final SharedSQLiteStatement __updateWhitelistByNameStatement;

  /**
   * Matches on sha alone, so every row carrying that sha is changed; updateStatus() uses it.
   */
  private final SharedSQLiteStatement __updateWhitelistByShaStatement;

  /**
   * Has no WHERE clause, so it removes every package_version row.
   */
  private final SharedSQLiteStatement __deleteAllStatement;

  public PackageRecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPackageRecord = new EntityInsertionAdapter<PackageRecord>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE deletes a row that clashes on a unique key, such as an existing
        // version_id, and writes the new one in its place. nullif(?, 0) turns an id of 0 into
        // NULL, so a record built with id 0 is inserted with a NULL version_id rather than the
        // literal key 0.
        return "INSERT OR REPLACE INTO `package_version`(`version_id`,`pkey_id`,`apk_name`,`label`,`whitelist`,`apk_version`,`sha`,`installer`,`file_size`,`deleted`,`malware_category`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PackageRecord value) {
        // Parameter numbers follow the column list in createQuery(), not the getter names:
        // parameter 4 (label) takes getInstaller(), 8 (installer) takes getSource() and 9
        // (file_size) takes getTimestamp().
        stmt.bindLong(1, value.getId());
        // Nullable fields get an explicit bindNull, because unboxing a null Integer or Long for
        // bindLong would throw NullPointerException.
        if (value.getPkeyId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getPkeyId());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPackageName());
        }
        if (value.getInstaller() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getInstaller());
        }
        // getStatus() goes into the whitelist column and getVersionCode() into apk_version, both
        // bound without a null check.
        stmt.bindLong(5, value.getStatus());
        stmt.bindLong(6, value.getVersionCode());
        if (value.getSha() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSha());
        }
        if (value.getSource() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSource());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getTimestamp());
        }
        final int _tmp;
        // The boolean is stored as 1 or 0; the readers treat any non-zero value as true.
        _tmp = value.isWhitelisted() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        if (value.getCategory() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCategory());
        }
      }
    };
    this.__updateAdapterOfPackageRecord = new EntityDeletionOrUpdateAdapter<PackageRecord>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 11 follow the insert's column order, and parameter 12 is the WHERE key.
        return "UPDATE OR ABORT `package_version` SET `version_id` = ?,`pkey_id` = ?,`apk_name` = ?,`label` = ?,`whitelist` = ?,`apk_version` = ?,`sha` = ?,`installer` = ?,`file_size` = ?,`deleted` = ?,`malware_category` = ? WHERE `version_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PackageRecord value) {
        stmt.bindLong(1, value.getId());
        if (value.getPkeyId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getPkeyId());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPackageName());
        }
        if (value.getInstaller() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getInstaller());
        }
        stmt.bindLong(5, value.getStatus());
        stmt.bindLong(6, value.getVersionCode());
        if (value.getSha() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSha());
        }
        if (value.getSource() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSource());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getTimestamp());
        }
        final int _tmp;
        _tmp = value.isWhitelisted() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        if (value.getCategory() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCategory());
        }
        // The id is bound twice, as the SET value and the WHERE key, so the row is found by its
        // current version_id and that id is written back unchanged; an object whose id matches no
        // row updates nothing.
        stmt.bindLong(12, value.getId());
      }
    };
    this.__markDeletedStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets deleted to the bound value rather than always to 1, so the same statement can also
        // clear the flag for one version_id.
        final String _query = "UPDATE package_version set deleted=? where version_id=?";
        return _query;
      }
    };
    this.__markAllDeletedStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks every live row deleted in one statement; rows already at 1 are not rewritten.
        final String _query = "update package_version set deleted=1 where deleted=0";
        return _query;
      }
    };
    this.__updatePkeyStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A bound NULL for pkey_id detaches the row from any public_key.
        final String _query = "update package_version set pkey_id=? where version_id=?";
        return _query;
      }
    };
    this.__updateWhitelistByNameStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update package_version set whitelist=?, malware_category=? where apk_name=? and apk_version=?";
        return _query;
      }
    };
    this.__updateWhitelistByShaStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update package_version set whitelist=?, malware_category=? where sha=?";
        return _query;
      }
    };
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the whole table in one statement.
        final String _query = "delete from package_version ";
        return _query;
      }
    };
  }

  /**
   * Runs in its own transaction, and setTransactionSuccessful() marks it successful only when the
   * insert does not throw. If it throws, endTransaction() ends the transaction without committing it.
   */
  @Override
  public void insert(final PackageRecord packageVersion) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfPackageRecord.insert(packageVersion);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PackageRecord> getAll() {
    // Only rows whose whitelist column equals 3 are returned, whatever their deleted flag; rows
    // with any other value, including NULL, are left out.
    final String _sql = "select * from package_version where whitelist=3";
    // acquire takes the SQL and its argument count (0 here) and returns a pooled query object,
    // which the finally block hands back with release() after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indices are looked up by name, so the code does not depend on the column order of select
      // *; a missing column makes getColumnIndexOrThrow throw IllegalArgumentException before any
      // row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("version_id");
      final int _cursorIndexOfPkeyId = _cursor.getColumnIndexOrThrow("pkey_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("apk_name");
      final int _cursorIndexOfInstaller = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("whitelist");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("apk_version");
      final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("installer");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("file_size");
      final int _cursorIndexOfIsDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("malware_category");
      // getCount() presizes the list; an empty result gives an empty list, never null.
      final List<PackageRecord> _result = new ArrayList<PackageRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PackageRecord _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Integer _tmpPkeyId;
        // pkey_id and file_size are nullable, so the isNull check keeps an absent value as null
        // instead of reading it as a number.
        if (_cursor.isNull(_cursorIndexOfPkeyId)) {
          _tmpPkeyId = null;
        } else {
          _tmpPkeyId = _cursor.getInt(_cursorIndexOfPkeyId);
        }
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpInstaller;
        _tmpInstaller = _cursor.getString(_cursorIndexOfInstaller);
        final short _tmpStatus;
        // whitelist is read with getShort, so only values in the short range, -32768 to 32767,
        // come back as stored.
        _tmpStatus = _cursor.getShort(_cursorIndexOfStatus);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final String _tmpSha;
        _tmpSha = _cursor.getString(_cursorIndexOfSha);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        // Any non-zero deleted value becomes true and 0 becomes false.
        _tmpIsDeleted = _tmp != 0;
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        // The arguments follow PackageRecord's constructor order, which differs from the column
        // order: the name comes before pkeyId, and the installer comes last.
        _item = new PackageRecord(_tmpId,_tmpPackageName,_tmpPkeyId,_tmpStatus,_tmpVersionCode,_tmpSha,_tmpSource,_tmpTimestamp,_tmpIsDeleted,_tmpCategory,_tmpInstaller);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PackageRecord> getAllLive() {
    // Only rows whose deleted column is 0 are returned; rows at 1 or NULL are excluded, and each
    // row is mapped the same way as in getAll().
    final String _sql = "select * from package_version where deleted=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("version_id");
      final int _cursorIndexOfPkeyId = _cursor.getColumnIndexOrThrow("pkey_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("apk_name");
      final int _cursorIndexOfInstaller = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("whitelist");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("apk_version");
      final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("installer");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("file_size");
      final int _cursorIndexOfIsDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("malware_category");
      final List<PackageRecord> _result = new ArrayList<PackageRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PackageRecord _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Integer _tmpPkeyId;
        if (_cursor.isNull(_cursorIndexOfPkeyId)) {
          _tmpPkeyId = null;
        } else {
          _tmpPkeyId = _cursor.getInt(_cursorIndexOfPkeyId);
        }
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpInstaller;
        _tmpInstaller = _cursor.getString(_cursorIndexOfInstaller);
        final short _tmpStatus;
        _tmpStatus = _cursor.getShort(_cursorIndexOfStatus);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final String _tmpSha;
        _tmpSha = _cursor.getString(_cursorIndexOfSha);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp != 0;
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _item = new PackageRecord(_tmpId,_tmpPackageName,_tmpPkeyId,_tmpStatus,_tmpVersionCode,_tmpSha,_tmpSource,_tmpTimestamp,_tmpIsDeleted,_tmpCategory,_tmpInstaller);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PackageRecord findByNameAndVersion(final String packageName, final long packageVersion) {
    // A row matches only when both apk_name and apk_version are equal; if several match, only the
    // first row the cursor returns is mapped.
    final String _sql = "select * from package_version where apk_name=? and apk_version=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null name binds SQL NULL, and apk_name=NULL is never true, so the method then returns
    // null.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, packageVersion);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("version_id");
      final int _cursorIndexOfPkeyId = _cursor.getColumnIndexOrThrow("pkey_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("apk_name");
      final int _cursorIndexOfInstaller = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("whitelist");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("apk_version");
      final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("installer");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("file_size");
      final int _cursorIndexOfIsDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("malware_category");
      final PackageRecord _result;
      // If moveToFirst() is false, no row matched and the method returns null rather than
      // throwing.
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Integer _tmpPkeyId;
        if (_cursor.isNull(_cursorIndexOfPkeyId)) {
          _tmpPkeyId = null;
        } else {
          _tmpPkeyId = _cursor.getInt(_cursorIndexOfPkeyId);
        }
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpInstaller;
        _tmpInstaller = _cursor.getString(_cursorIndexOfInstaller);
        final short _tmpStatus;
        _tmpStatus = _cursor.getShort(_cursorIndexOfStatus);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final String _tmpSha;
        _tmpSha = _cursor.getString(_cursorIndexOfSha);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp != 0;
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _result = new PackageRecord(_tmpId,_tmpPackageName,_tmpPkeyId,_tmpStatus,_tmpVersionCode,_tmpSha,_tmpSource,_tmpTimestamp,_tmpIsDeleted,_tmpCategory,_tmpInstaller);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateStatus(final String sha, final short status, final String category) {
    // The statement is acquired before the transaction starts and released only after
    // endTransaction(), so it stays borrowed for the whole write.
    final SupportSQLiteStatement _stmt = __updateWhitelistByShaStatement.acquire();
    __db.beginTransaction();
    long _tmp;
    try {
      // The short status is widened to long for bindLong; parameter 1 is whitelist, 2 is
      // malware_category and 3 is the sha in the WHERE clause.
      _tmp = status;
      _stmt.bindLong(1, _tmp);
      if (category == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, category);
      }
      // A null sha binds NULL, which sha=? never matches, so nothing changes; a non-null sha
      // updates every row carrying it, not just one.
      if (sha == null) {
        _stmt.bindNull(3);
      } else {
        _stmt.bindString(3, sha);
      }
      // The count of changed rows is discarded, so a sha that matches nothing completes without
      // any signal.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateWhitelistByShaStatement.release(_stmt);
    }
  }

  @Override
  public void updatePkeyId(final int versionId, final Integer pkeyId) {
    final SupportSQLiteStatement _stmt = __updatePkeyStatement.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null pkeyId writes NULL to pkey_id; findSignature still returns such a row through its
      // outer join, with the key fields null.
      if (pkeyId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, pkeyId);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, versionId);
      // A versionId that matches no row updates nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updatePkeyStatement.release(_stmt);
    }
  }

  @Override
  public PackageSignatureRow findSignature(final String packageVersionSha) {
    // LEFT OUTER JOIN keeps the package row even when its pkey_id is NULL or has no public_key
    // match; then pkeySha, issuer, subject and serialNumber come back null. c.sha is aliased
    // pkeySha so it does not collide with pv.sha, and the other aliases are the names looked up
    // below.
    final String _sql = "SELECT pv.version_id, pv.apk_name as packageName, pv.apk_version as packageVersion , pv.sha, c.sha as pkeySha, pv.installer, pv.file_size as fileSize, pv.deleted  , c.issuer, c.subject, c.serial_number as serialNumber, pv.label  FROM package_version pv LEFT OUTER JOIN public_key c on pv.pkey_id=c.pkey_id WHERE pv.sha=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageVersionSha == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageVersionSha);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("version_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfPackageVersion = _cursor.getColumnIndexOrThrow("packageVersion");
      final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
      final int _cursorIndexOfSha_1 = _cursor.getColumnIndexOrThrow("pkeySha");
      final int _cursorIndexOfInstaller = _cursor.getColumnIndexOrThrow("installer");
      final int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("fileSize");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfIssuer = _cursor.getColumnIndexOrThrow("issuer");
      final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("serialNumber");
      final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
      final PackageSignatureRow _result;
      // Only the first matching row is used; with no match the method returns null.
      if (_cursor.moveToFirst()) {
        _result = new PackageSignatureRow();
        _result.versionId = _cursor.getInt(_cursorIndexOfId);
        _result.name = _cursor.getString(_cursorIndexOfPackageName);
        _result.version = _cursor.getLong(_cursorIndexOfPackageVersion);
        _result.hash = _cursor.getString(_cursorIndexOfSha);
        // Read through the pkeySha alias, so this holds the key row's sha, not the package's.
        _result.pkeySha = _cursor.getString(_cursorIndexOfSha_1);
        _result.installer = _cursor.getString(_cursorIndexOfInstaller);
        if (_cursor.isNull(_cursorIndexOfFileSize)) {
          _result.fileSize = null;
        } else {
          _result.fileSize = _cursor.getLong(_cursorIndexOfFileSize);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        _result.deleted = _tmp != 0;
        _result.issuer = _cursor.getString(_cursorIndexOfIssuer);
        _result.subject = _cursor.getString(_cursorIndexOfSubject);
        _result.serialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _result.label = _cursor.getString(_cursorIndexOfLabel);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PackageRecord findBySha(final String sha) {
    // Looks rows up by sha alone; if several share it, only the first row returned is mapped.
    final String _sql = "select * from package_version where sha=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null sha binds NULL, which matches nothing, so the method returns null.
    if (sha == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sha);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("version_id");
      final int _cursorIndexOfPkeyId = _cursor.getColumnIndexOrThrow("pkey_id");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("apk_name");
      final int _cursorIndexOfInstaller = _cursor.getColumnIndexOrThrow("label");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("whitelist");
      final int _cursorIndexOfVersionCode = _cursor.getColumnIndexOrThrow("apk_version");
      final int _cursorIndexOfSha = _cursor.getColumnIndexOrThrow("sha");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("installer");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("file_size");
      final int _cursorIndexOfIsDeleted = _cursor.getColumnIndexOrThrow("deleted");
      final int _cursorIndexOfCategory = _cursor.getColumnIndexOrThrow("malware_category");
      final PackageRecord _result;
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Integer _tmpPkeyId;
        if (_cursor.isNull(_cursorIndexOfPkeyId)) {
          _tmpPkeyId = null;
        } else {
          _tmpPkeyId = _cursor.getInt(_cursorIndexOfPkeyId);
        }
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpInstaller;
        _tmpInstaller = _cursor.getString(_cursorIndexOfInstaller);
        final short _tmpStatus;
        _tmpStatus = _cursor.getShort(_cursorIndexOfStatus);
        final long _tmpVersionCode;
        _tmpVersionCode = _cursor.getLong(_cursorIndexOfVersionCode);
        final String _tmpSha;
        _tmpSha = _cursor.getString(_cursorIndexOfSha);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final boolean _tmpIsDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
        _tmpIsDeleted = _tmp != 0;
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        _result = new PackageRecord(_tmpId,_tmpPackageName,_tmpPkeyId,_tmpStatus,_tmpVersionCode,_tmpSha,_tmpSource,_tmpTimestamp,_tmpIsDeleted,_tmpCategory,_tmpInstaller);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
